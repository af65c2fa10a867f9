/*
 * End-to-end tests of the DordaNia entry point and its Worker. They cover argument parsing both in
 * a child JVM and in-process, retrying while nothing listens on the broker port, and a full
 * request and reply round. That round uses a RabbitMQ broker reached with ConnectionFactory
 * defaults and a TempServerStandIn for file transfer. The tests write DordaNia's static fields
 * directly, and only port is restored afterwards. call publishes JSON with a fresh correlation id
 * and polls the reply queue, and waitFor bounds every poll.
 */
package dordania;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tempServer.Response;
import tempServer.TempServer;
import tempServer.TempServerStandIn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class DordaNiaTest {
    /**
     * channel, queue and replyQueue are set only by requestsAreAnsweredOnTheReplyQueue and read by
     * call; they stay null in the other tests.
     */
    private Channel channel;
    private String queue;
    private String replyQueue;

    @Test
    void helpPrintsTheArgumentsAndExitsWithOne() throws Exception {
        // This runs in a separate JVM on the same classpath because -help ends the process with
        // exit code 1, which would take the test runner down if run in-process.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "dordania.DordaNia", "-help").start();
        // Output is read to the end before waitFor so that the child cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(out.contains("-passw   RabbitMq password"), out);
    }

    @Test
    void passwordIsMandatoryAndVerboseTakesNoValue() throws Exception {
        // These statics outlive each test, so they are reset so that no value set by an earlier
        // test can satisfy the asserts below.
        DordaNia.password = null;
        DordaNia.debug = false;
        Exception ex = assertThrows(Exception.class, () -> DordaNia.main(new String[] {"-u", "guest", "-t", "0"}));
        assertEquals("Missing mandatory cmd args! Use -help for hint", ex.getMessage());
        // -verbose is followed directly by -passw, so the parser must treat it as a bare flag and
        // not take the next token as its value.
        DordaNia.main(new String[] {"-verbose", "-passw", "secret", "-q", "q1", "-t", "0"});
        assertTrue(DordaNia.debug);
        assertEquals("secret", DordaNia.password);
        assertEquals("q1", DordaNia.sQueue);
    }

    @Test
    void workerRetriesWhileTheBrokerIsDown() throws Exception {
        int port = DordaNia.port;
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger(Worker.class.getName());
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() {}
            public void close() {}
        });
        // The socket binds to any free port and is closed at once, so nothing is likely to listen
        // there and every broker connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            DordaNia.port = closed.getLocalPort();
        }
        try {
            Worker worker = new Worker();
            worker.start();
            // TIMED_WAITING shows that the worker has failed once and is sleeping before its next
            // attempt.
            waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING);
            // The interrupt cuts that sleep short. The test then needs a second logged IOException
            // and a live thread, so the worker must retry rather than exit when interrupted.
            worker.interrupt();
            waitFor(() -> records.stream().filter(r -> r.getThrown() instanceof IOException).count() == 2);
            assertTrue(worker.isAlive());
        } finally {
            DordaNia.port = port;
        }
    }

    @Test
    void requestsAreAnsweredOnTheReplyQueue() throws Exception {
        TempServerStandIn standIn = new TempServerStandIn(0);
        // A random suffix keeps parallel or leftover runs from sharing a queue on the broker.
        queue = "text-extractor-test-" + UUID.randomUUID();
        PrintStream stdout = System.out;
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        try (Connection connection = new ConnectionFactory().newConnection()) {
            channel = connection.createChannel();
            // The request queue is durable and named by the test. The reply queue is server-named,
            // exclusive and auto-delete, so it goes away with the connection.
            channel.queueDeclare(queue, true, false, false, null);
            replyQueue = channel.queueDeclare().getQueue();
            // Console output is captured here so the progress lines asserted at the end can be
            // checked.
            System.setOut(new PrintStream(progress, true));
            DordaNia.main(new String[] {"-verbose", "-u", "guest", "-passw", "guest", "-v", "/", "-q", queue,
                                        "-ts", standIn.url(), "-t", "1"});
            // The newlines, double spaces and tab must come back as single spaces with the
            // trailing space kept, as assertExtracted expects.
            String text = "The quarterly report\n\n  is attached\tto this message. ";
            Response document = new TempServer(standIn.url()).upload(text.getBytes(UTF_8));
            // The one request object is changed by each put below, so order matters: from the bad
            // key onward it stays bad until the original key is put back.
            JSONObject request = new JSONObject().put("id", document.getIdentifier()).put("key", document.getKey());

            assertExtracted(call(request.put("extension", "txt")), standIn.url());
            assertEquals(Worker.CODE_UNSUPPORTED_FORMAT, call(request.put("extension", "zip")).getInt("code"));
            // This short key is valid Base64 but not a valid AES size, so decryption fails and the
            // error message names the key length.
            JSONObject failed = call(request.put("key", "AAAAAAA=").put("extension", "txt"));
            assertEquals(Worker.CODE_ERR, failed.getInt("code"));
            assertTrue(failed.getJSONObject("exception").getString("type").endsWith("InvalidKeyException"), failed.toString());
            assertTrue(failed.getJSONObject("exception").getString("message").contains("key length"), failed.toString());
            // With a good key, a plain-text body labelled xlsx makes parsing fail, which gives
            // CODE_ERR rather than CODE_UNSUPPORTED_FORMAT.
            assertEquals(Worker.CODE_ERR, call(request.put("key", document.getKey()).put("extension", "xlsx")).getInt("code"));
            // A final good request shows that the earlier failures left the worker able to serve.
            assertExtracted(call(request.put("extension", "txt")), standIn.url());

            assertTrue(progress.toString().contains("is waiting for request..."), progress.toString());
            assertTrue(progress.toString().contains("Downloading file from tempserver...OK"), progress.toString());
            channel.queueDelete(queue);
        } finally {
            System.setOut(stdout);
        }
    }

    /**
     * The reply points to a new upload on the same store, with its own id and key. Closing the
     * TempServer deletes the downloaded copy.
     */
    private void assertExtracted(JSONObject reply, String url) throws Exception {
        assertEquals(Worker.CODE_OK, reply.getInt("code"), reply.toString());
        try (TempServer ts = new TempServer(url)) {
            Path text = ts.download(reply.getString("id"), reply.getString("key"), UUID.randomUUID() + ".txt").toPath();
            assertEquals("The quarterly report is attached to this message. ", Files.readString(text));
        }
    }

    private JSONObject call(JSONObject request) throws Exception {
        String correlationId = UUID.randomUUID().toString();
        channel.basicPublish("", queue, new AMQP.BasicProperties.Builder().replyTo(replyQueue)
                .correlationId(correlationId).build(), request.toString().getBytes(UTF_8));
        GetResponse[] reply = new GetResponse[1];
        // basicGet with auto-ack polls without a consumer, and the array carries the message out
        // of the lambda. Only one request is ever in flight, so the next reply belongs to it.
        waitFor(() -> (reply[0] = channel.basicGet(replyQueue, true)) != null);
        assertEquals(correlationId, reply[0].getProps().getCorrelationId());
        return new JSONObject(new String(reply[0].getBody(), UTF_8));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked at once, then after each of up to 300 sleeps of 100 ms, so it gets
     * about 30 seconds before the test fails.
     */
    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; !condition.holds(); i++) {
            assertTrue(i < 300, "timed out");
            Thread.sleep(100);
        }
    }
}
