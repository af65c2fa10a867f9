/*
 * Client for a file store at url that always encrypts uploads and decrypts downloads with AES.
 * upload makes a new key, POSTs the ciphertext to url and returns the reply body as the id, with
 * the key in Base64. download GETs url/id, decrypts with the given key and writes the plaintext
 * into the JVM temp directory. Both paths share the private cipher helper, so their transformation
 * and provider always match. Every downloaded file is recorded, and close deletes them all, so
 * returned files last only until close, as in try-with-resources.
 */
package tempServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the temp server, which stores files for the other services.
 * Files travel to and from it AES-encrypted; each upload gets its own key.
 * Files written by download are deleted on close.
 * 
 */
public class TempServer implements AutoCloseable {
    private final String url;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Every File that download has returned since the last close, in call order; close deletes and
     * forgets them.
     */
    private final List<File> files = new ArrayList<>();

    public TempServer(String url) {
        this.url = url;
    }

    public File download(String id, String key, String fileName)
            throws IOException, InterruptedException, NoSuchAlgorithmException, NoSuchProviderException,
                   NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The target is url plus a slash plus id, the same base that upload POSTs to. The whole
        // body is held in memory before decryption.
        HttpResponse<byte[]> resp = http.send(HttpRequest.newBuilder(URI.create(url + "/" + id)).build(),
                                              HttpResponse.BodyHandlers.ofByteArray());
        // The JDK client does not follow redirects by default, so a redirect also lands here, as
        // does any 2xx other than 200. This check runs before the key is looked at.
        if (resp.statusCode() != 200) {
            throw new IOException("Temp server answered " + resp.statusCode() + " for file " + id);
        }
        
        Cipher cipher;
        try {
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which is rethrown as InvalidKeyException so that every bad key shows one type. Valid
            // Base64 of the wrong size fails in cipher init instead: an 8-character string with
            // one pad decodes to 5 bytes, and AES takes only 16, 24 or 32.
            cipher = cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(key));
        } catch (IllegalArgumentException ex) {
            throw new InvalidKeyException("Invalid key: " + ex.getMessage());
        }
        
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        // The file is recorded before decryption, so close still tries to delete it if doFinal or
        // the write throws. Deleting a file that was never created just returns false.
        files.add(file);
        // Files.write replaces an existing file of the same name in the temp directory. A wrong
        // key of valid length usually fails here with BadPaddingException when the padding is
        // removed.
        Files.write(file.toPath(), cipher.doFinal(resp.body()));
        return file;
    }

    public Response upload(byte[] data)
            throws IOException, InterruptedException, NoSuchAlgorithmException, NoSuchProviderException,
                   NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The key length is whatever the default provider gives, and it is never reused: each
        // upload is readable only with the key in its own Response.
        byte[] key = KeyGenerator.getInstance("AES").generateKey().getEncoded();
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(url))
                                                         .POST(HttpRequest.BodyPublishers.ofByteArray(encrypted)).build(),
                                              HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new IOException("Temp server answered " + resp.statusCode() + " for upload");
        }
        
        // The reply is trimmed so that a trailing newline or space from the server does not end up
        // in the download URL later.
        return new Response(resp.body().trim(), Base64.getEncoder().encodeToString(key));
    }

    private static Cipher cipher(int mode, byte[] key)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {
        // This mode takes no IV, so the raw key is all a reader needs. Naming SunJCE explicitly
        // makes getInstance throw NoSuchProviderException where that provider is missing.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    @Override
    public void close() {
        for (File file : files) {
            file.delete();
        }
        files.clear();
    }
}
