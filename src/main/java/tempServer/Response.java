/*
 * Immutable pair that TempServer.upload builds from the trimmed server reply and the Base64 form
 * of its fresh key; download takes both back to recover the bytes.
 */
package tempServer;

/**
 * Represents the temp server's answer to an upload: the identifier the file
 * is stored under and the key (Base64) it was encrypted with.
 * 
 */
public class Response {
    private final String identifier;
    private final String key;

    public Response(String identifier, String key) {
        this.identifier = identifier;
        this.key = key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getKey() {
        return key;
    }
}
