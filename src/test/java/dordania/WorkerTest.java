package dordania;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WorkerTest {
    @TempDir
    Path dir;
    private final Worker worker = new Worker();

    private String parse(String name, byte[] data) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, data);
        return worker.parse(file.toString());
    }

    @Test
    void emlGivesSenderRecipientsSubjectAndPlainBody() throws Exception {
        String eml = "From: Alice Sender <alice@example.com>\r\n"
                + "To: Bob Receiver <bob@example.com>\r\n"
                + "Subject: Quarterly report\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nNumbers are attached.\r\n"
                + "--b1\r\nContent-Type: text/html\r\n\r\n<p>html copy</p>\r\n--b1--\r\n";
        String text = parse("a.eml", eml.getBytes(StandardCharsets.US_ASCII));
        for (String part : List.of("alice@example.com", "bob@example.com", "Quarterly report", "Numbers are attached.")) {
            assertTrue(text.contains(part), text);
        }
        assertFalse(text.contains("html copy"), text);
    }
}
