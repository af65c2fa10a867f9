/*
 * A checked IOException subtype that Worker.parse throws when a file suffix has no extractor, so
 * the worker can reply with the unsupported-format code instead of the generic error code.
 */
package dordania;

import java.io.IOException;

/**
 * Represents an exception thrown when the process of text extraction is called
 * on un-supported file format.
 * 
 */
public class UnsupportedFormatException extends IOException {
    public UnsupportedFormatException() {}
    
    public UnsupportedFormatException(String message) {
        super(message);
    }
}
