/*
 * Consumes extraction requests from a message queue, turns each referenced file into plain text
 * and replies with where that text was stored. Each Worker thread owns one broker connection. run
 * takes a JSON request holding id, key and extension, downloads the file through TempServer, and
 * passes its path to parse, which picks an extractor by suffix. The text then has its whitespace
 * collapsed, is uploaded, and a JSON reply with a result code goes to the request's reply-to
 * queue. The extractor methods share no state and each reads its file from disk by path. Broker
 * failures drop the connection and retry after a pause.
 */
package dordania;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.tika.parser.txt.CharsetDetector;
import org.json.JSONObject;

import tempServer.Response;
import tempServer.TempServer;

/**
 * Represents a single worker thread which is responsible for listening
 * for new requests on sync queue and processing them.
 *
 */
public class Worker extends Thread {
    
    /**
     * Reply codes written to the "code" field: success, any other caught failure, or a suffix that
     * parse cannot handle.
     */
    public final static int CODE_OK = 1;
    public final static int CODE_ERR = 2;
    public final static int CODE_UNSUPPORTED_FORMAT = 3;
    /**
     * Milliseconds to wait before reconnecting after a broker failure.
     */
    public final static int RECONNECT_INTERVAL = 60000;
    /**
     * Used with basicQos so the broker sends each consumer at most one unacknowledged message, and
     * a busy worker holds no backlog.
     */
    public final static int PREFETCH_COUNT = 1;
    
    public Worker() {}
    
    @Override
    public void run() {
        // Declared outside the retry loop so the catch block can abort the connection that failed.
        Connection connection = null;
        Channel channel = null;

        // The outer loop reconnects forever. Each pass builds a fresh factory from DordaNia's
        // static settings.
        while (true) {
            try {
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(DordaNia.host);
                factory.setPort(DordaNia.port);
                factory.setUsername(DordaNia.user);
                factory.setPassword(DordaNia.password);
                factory.setVirtualHost(DordaNia.virtualHost);

                connection = factory.newConnection();
                channel = connection.createChannel();
                channel.basicQos(PREFETCH_COUNT);
                // Declares the queue durable, non-exclusive and not auto-deleted, without waiting
                // for the broker to confirm.
                channel.queueDeclareNoWait(DordaNia.sQueue, true, false, false, null);

                QueueingConsumer consumer = new QueueingConsumer(channel);
                // autoAck is false, so a message stays unacknowledged until the finally block
                // below acknowledges it. If the connection drops first, the broker can redeliver
                // it.
                channel.basicConsume(DordaNia.sQueue, false, consumer);

                while (true) {
                    println("Sync worker with ID " + getId() + " is waiting for request...");
                    // Blocks until a message arrives. InterruptedException or
                    // ShutdownSignalException thrown here escape to the reconnect handler.
                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                    BasicProperties props = delivery.getProperties();
                    // The reply carries only the request's correlation id, so the caller can match
                    // the reply to its request.
                    AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder()
                            .correlationId(props.getCorrelationId())
                            .build();

                    JSONObject respJson = new JSONObject();
                    
                    try {
                        // The body is decoded with the platform default charset. It must be a JSON
                        // object with string fields id, key and extension; otherwise getString
                        // throws a JSONException, which is a RuntimeException and is reported as
                        // CODE_ERR.
                        String message = new String(delivery.getBody());
                        JSONObject json = new JSONObject(message);
                        
                        try (TempServer ts = new TempServer(DordaNia.tempServer)) {
                            print("Downloading file from tempserver...");
                            // The local file name is a random UUID plus the requested extension,
                            // so parse always finds a dot. For example, an extension of tar.gz
                            // gives the suffix .gz and therefore an unsupported-format reply.
                            File file = ts.download(json.getString("id"),
                                                    json.getString("key"),
                                                    UUID.randomUUID().toString() + "." + json.getString("extension"));
                            println("OK");
                            print("Extracting text content...");
                            // Collapses every run of whitespace, including line breaks, into one
                            // space. For example, a line break followed by two spaces becomes a
                            // single space.
                            String content = parse(file.getPath()).replaceAll("\\s+", " ");
                            println("OK");
                            print("Uploading to tempserver...");
                            // The text is stored as UTF-8, and the id and key in the reply refer
                            // to it.
                            Response uplResp = ts.upload(content.getBytes("UTF-8"));
                            println("OK");
                            respJson.put("id", uplResp.getIdentifier());
                            respJson.put("key", uplResp.getKey());
                            ts.close();
                        }                                
                        
                        // Reached only when the whole download, parse and upload sequence
                        // succeeded.
                        respJson.put("code", CODE_OK);
                    } catch (UnsupportedFormatException ex) {
                        respJson.put("code", CODE_UNSUPPORTED_FORMAT);
                    } catch (RuntimeException |
                             IOException | NoSuchAlgorithmException | NoSuchPaddingException |
                             InvalidKeyException | IllegalBlockSizeException | BadPaddingException |
                             InterruptedException | MessagingException | ChunkNotFoundException |
                             BadLocationException | NoSuchProviderException ex) {
                        // The reply keeps the failure's class and message under "exception" so the
                        // caller can see what went wrong.
                        respJson.put("code", CODE_ERR);
                        JSONObject exJson = new JSONObject();
                        exJson.put("type", ex.getClass());
                        exJson.put("message", ex.getMessage());
                        respJson.put("exception", exJson);
                    } finally {
                        // Runs on success and on failure alike, so each handled request is
                        // answered before it is acknowledged. An IOException from either call
                        // leaves the inner loop and triggers a reconnect.
                        channel.basicPublish("", props.getReplyTo(), replyProps,
                                             respJson.toString().getBytes("UTF-8"));
                        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                }
            } catch (TimeoutException | IOException | InterruptedException |
                    ShutdownSignalException | ConsumerCancelledException ex) {
                // Connection-level failure: the error is logged, the possibly half-open connection
                // is aborted, and the worker waits before the outer loop rebuilds everything.
                Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex);
                if (connection != null) {
                    connection.abort();
                }
                try {
                    // An interrupt during the pause is only logged, and the loop reconnects
                    // anyway.
                    Thread.sleep(RECONNECT_INTERVAL);
                } catch (InterruptedException ie) {
                    Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ie);
                }
            }
        }
    }
    
    public String parse(String src) throws IOException, MessagingException,
                                           ChunkNotFoundException, BadLocationException,
                                           FileNotFoundException {
        // Takes everything from the last dot onward, lower-cased, so report.PDF maps to .pdf. A
        // path without a dot makes substring(-1) throw StringIndexOutOfBoundsException.
        String suffix = src.substring(src.lastIndexOf(".")).toLowerCase();
        
        switch (suffix) {
            case ".pdf":
                return parsePdf(src);
            case ".rtf" : 
                return parseRtf(src);
            // Markup and delimited text are returned as raw characters, not parsed.
            case ".xml" : 
            case ".csv" : 
            case ".txt" : 
                return parseTxt(src);
            case ".msg": 
                return parseMsg(src);
            case ".eml": 
                return parseEml(src);
            case ".doc" : 
                return parseDoc(src);
            case ".docx" :
                return parseDocx(src);
            case ".xls" :
                return parseXls(src);
            case ".xlsx" :
                return parseXlsx(src);
            default:
                throw new UnsupportedFormatException("Unsupported file format!");
        }
    }
    
    /**
     * Collects only string cells across all sheets in order, each followed by a space; numeric,
     * boolean and formula cells are skipped. For example, a row holding Name, 42 and Paris gives
     * "Name Paris ".
     */
    public String parseXlsx(String src) throws IOException {
        String content = "";
        
        try (InputStream input = new BufferedInputStream(new FileInputStream(src))) {
            XSSFWorkbook wb = new XSSFWorkbook(input);
            
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                XSSFSheet sheet = wb.getSheetAt(i);
                Iterator<Row> rows = sheet.rowIterator();

                while (rows.hasNext()) {
                    XSSFRow row = (XSSFRow) rows.next();
                    Iterator cells = row.cellIterator();

                    while (cells.hasNext()) {
                        XSSFCell cell = (XSSFCell) cells.next();

                        switch (cell.getCellType()) {
                            case Cell.CELL_TYPE_STRING:
                            {
                                content += cell.getStringCellValue() + " ";
                                break;
                            }
                        }
                    }
                }
            }    
            
            input.close();
        }
        
        return content;
    }
    
    /**
     * Performs the same walk as parseXlsx for the older binary workbook format, read through a
     * POIFS file system.
     */
    public String parseXls(String src) throws IOException {
        String content = "";
        
        try (InputStream input = new BufferedInputStream(new FileInputStream(src))) {
            POIFSFileSystem fs = new POIFSFileSystem(input);
            HSSFWorkbook wb = new HSSFWorkbook(fs);

            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                HSSFSheet sheet = wb.getSheetAt(i);
                Iterator rows = sheet.rowIterator();

                while (rows.hasNext()) {
                    HSSFRow row = (HSSFRow) rows.next();
                    Iterator cells = row.cellIterator();

                    while (cells.hasNext()) {
                        HSSFCell cell = (HSSFCell) cells.next();

                        switch (cell.getCellType()) {
                            case Cell.CELL_TYPE_STRING:
                            {
                                content += cell.getStringCellValue() + " ";
                                break;
                            }
                        }
                    }
                }
            }    

            input.close();
        }
        
        return content;
    }
    
    /**
     * Joins each paragraph's text after stripFields removes field codes, adding no separator
     * between paragraphs.
     */
    public String parseDoc(String src) throws IOException {
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(src))) {
            WordExtractor extractor = new WordExtractor(fs.getRoot());
            String textContent = "";

            for (String rawText : extractor.getParagraphText()) {
                textContent += WordExtractor.stripFields(rawText);
            }
            
            return textContent;
        }
    }
    
    /**
     * Concatenates the text of the paragraphs returned by getParagraphs, with no separator between
     * them.
     */
    public String parseDocx(String src) throws FileNotFoundException, IOException {
        try (FileInputStream fis = new FileInputStream(src)) {
            XWPFDocument documentX = new XWPFDocument(fis);
            List<XWPFParagraph> paragraphs = documentX.getParagraphs();
            String textContent = "";

            for (XWPFParagraph paragraph : paragraphs) {
                textContent += paragraph.getParagraphText();
            }

            fis.close();
            return textContent;
        }
    }
    
    /**
     * Joins the sender display name, recipients, subject and plain body with spaces. A missing
     * chunk raises ChunkNotFoundException, which run reports as CODE_ERR.
     */
    public String parseMsg(String src) throws IOException, ChunkNotFoundException {
        String content = "";
        
        try (MAPIMessage msg = new MAPIMessage(src)) {
            content += msg.getDisplayFrom();
            content += " " + msg.getDisplayTo();
            content += " " + msg.getSubject();
            content += " " + msg.getTextBody();
        }
        
        return content;
    }

    /**
     * Parses the file as a MIME message using a session with empty properties, then joins the
     * sender addresses, all recipients, subject and plain-text body with spaces.
     */
    public String parseEml(String src) throws FileNotFoundException, IOException, MessagingException {
        String content = "";
        
        try (InputStream input = new BufferedInputStream(new FileInputStream(src))) {
            MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()), input);
            
            content += InternetAddress.toString(msg.getFrom());
            content += " " + InternetAddress.toString(msg.getAllRecipients());
            content += " " + msg.getSubject();
            content += " " + getPlainText(msg);
        }
        
        return content;
    }
    
    /**
     * Walks the MIME tree depth first. A text/plain part returns its content, a multipart part
     * concatenates its children's results, and any other type, such as HTML or an attachment,
     * contributes an empty string. A message whose only body is HTML therefore yields no body
     * text.
     */
    private String getPlainText(Part part) throws IOException, MessagingException {
        if (part.isMimeType("text/plain")) {
            return (String) part.getContent();
        }
        
        String text = "";
        
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            
            for (int i = 0; i < multipart.getCount(); i++) {
                text += getPlainText(multipart.getBodyPart(i));
            }
        }
        
        return text;
    }
    
    /**
     * Guesses the charset from the start of the file, then reads the whole file again by path and
     * decodes it with that charset. UTF-8 is used when the detector reports an empty name.
     */
    public String parseTxt(String src) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(src)))) {
            CharsetDetector cd = new CharsetDetector();
            cd.setText(bis);
            String encoding = cd.detect().getName();
            bis.close();
            return new String(Files.readAllBytes(Paths.get(src)), encoding.equals("") ? "UTF-8" : encoding);
        }
    }
    
    /**
     * Loads the bytes, lets Swing's RTFEditorKit build a styled document from them at offset 0,
     * and returns the document's full text without formatting.
     */
    public String parseRtf(String src) throws IOException, BadLocationException {
        byte[] rtfBytes = Files.readAllBytes(Paths.get(src));
        RTFEditorKit rtfParser = new RTFEditorKit(); 
        Document document = rtfParser.createDefaultDocument(); 
        rtfParser.read(new ByteArrayInputStream(rtfBytes), document, 0);
        return document.getText(0, document.getLength());
    }
    
    public String parsePdf(String src) throws IOException {
        PdfReader reader = new PdfReader(src);

        try {
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);
            String content = "";
            
            // Text extracted before a failing page is kept
            try {
                // Pages are numbered from 1 to getNumberOfPages inclusive.
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    TextExtractionStrategy strategy = parser.processContent(i, new SimpleTextExtractionStrategy());
                    content += strategy.getResultantText();
                }
            } catch (Exception ex) {}
            
            return content;
        } finally {
            reader.close();
        }
    }
    
    /**
     * Progress output, written only when -verbose has set DordaNia.debug.
     */
    protected void print(String text) {
        if (DordaNia.debug) {
            System.out.print(text);
        }
    }
    
    protected void println(String text) {
        if (DordaNia.debug) {
            System.out.println(text);
        }
    }
}
