/*
 * Unit tests of Worker.parse across its formats, varying only the extension of the file name to
 * pick the parser. Inputs are built in memory with iText or POI, or as literal markup, and written
 * under a JUnit temp directory; sample.doc and sample.msg come from the test resources. For those
 * two formats the count of open file descriptors is compared before and after, to check that parse
 * closes what it opens. The count comes from UnixOperatingSystemMXBean, so those tests need a
 * Unix-like JVM.
 */
package dordania;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WorkerTest {
    @TempDir
    Path dir;
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Worker. It is
     * never started; only parse is called.
     */
    private final Worker worker = new Worker();

    private String parse(String name, byte[] data) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, data);
        return worker.parse(file.toString());
    }

    private String parseResource(String name) throws Exception {
        // The resource is opened through its URI as a path, which works only while resources are
        // plain files on disk, not entries inside a jar.
        return worker.parse(Path.of(getClass().getResource("/" + name).toURI()).toString());
    }

    private static long openFiles() {
        // On a JVM whose bean is not the Unix one, this cast throws ClassCastException.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    void pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Hello from a PDF"));
        document.close();
        assertEquals("Hello from a PDF", parse("a.pdf", out.toByteArray()));
    }

    @Test
    void rtf() throws Exception {
        // The control word and the braces of the bold group must vanish from the result. trim lets
        // the parser add whitespace at either end.
        assertEquals("Hello bold world", parse("a.rtf", "{\\rtf1\\ansi Hello {\\b bold} world}".getBytes()).trim());
    }

    @Test
    void plainTextInItsOwnCharset() throws Exception {
        // The accented letters are encoded differently in ISO-8859-1 and UTF-8, so this text fails
        // unless parse detects the file's own charset.
        String text = "Les élèves déjà âgés mangèrent des crêpes à côté du château, près de la forêt où l'été est très doux.";
        // The upper-case CSV name shows that extensions are matched regardless of case.
        for (String name : List.of("a.txt", "a.CSV", "a.xml")) {
            assertEquals(text, parse(name, text.getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    @Test
    void wordDocuments() throws Exception {
        long openFiles = openFiles();
        // Whitespace is collapsed because Word text comes with paragraph breaks between its lines.
        assertEquals("Minutes of the board meeting The budget was approved.",
                     parseResource("sample.doc").replaceAll("\\s+", " ").trim());
        assertEquals(openFiles, openFiles());
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("Hello from Word");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        docx.write(out);
        assertEquals("Hello from Word", parse("a.docx", out.toByteArray()));
    }

    @Test
    void spreadsheetsGiveTheirStringCells() throws Exception {
        for (Workbook wb : List.of(new HSSFWorkbook(), new XSSFWorkbook())) {
            Row row = wb.createSheet().createRow(0);
            row.createCell(0).setCellValue("total");
            // The numeric cell is absent from the expected text: only string cells are kept, each
            // followed by one space, sheet after sheet in order.
            row.createCell(1).setCellValue(42);
            wb.createSheet().createRow(3).createCell(2).setCellValue("second sheet");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            String extension = wb instanceof HSSFWorkbook ? "xls" : "xlsx";
            assertEquals("total second sheet ", parse("a." + extension, out.toByteArray()));
        }
    }

    @Test
    void outlookMessage() throws Exception {
        long openFiles = openFiles();
        // The exact expected string fixes the order of sender name, recipient name, subject and
        // body, joined by single spaces.
        assertEquals("Alice Sender Bob Receiver Quarterly report Numbers are attached.", parseResource("sample.msg"));
        assertEquals(openFiles, openFiles());
    }

    @Test
    void emlGivesSenderRecipientsSubjectAndPlainBody() throws Exception {
        // A two-part multipart/alternative message with CRLF line ends and one plain and one HTML
        // version.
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
        // Only the text/plain alternative may be extracted; the HTML copy must be left out.
        assertFalse(text.contains("html copy"), text);
    }

    @Test
    void unsupportedExtension() {
        assertThrows(UnsupportedFormatException.class, () -> parse("a.zip", new byte[] {1, 2}));
    }
}
