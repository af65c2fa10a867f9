/*
 * Starts the text-extraction service. main reads flag/value pairs from the command line into the
 * public static fields, installs a default SSL socket factory for HttpsURLConnection, checks that
 * a password is present and then starts a number of Worker threads. The workers read those static
 * fields when they connect, so every assignment has to finish before the first thread starts, and
 * the order of steps in main ensures this.
 */
package dordania;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DordaNia {
    
    /**
     * Default values for command line arguments
     */
    public static String host        = "localhost";
    public static int port           =  5672;
    public static String user        = "synopsis";
    /**
     * Has no default, so main throws unless -passw supplies it.
     */
    public static String password;
    public static String virtualHost = "synopsis";
    /**
     * Name of the queue every worker declares and consumes from.
     */
    public static String sQueue      = "text-extractor";
    /**
     * Has no default. Each Worker passes it to TempServer for every request it handles.
     */
    public static String tempServer;
    /**
     * Set by the -verbose flag, which takes no value. Worker's print and println write only when
     * this is true.
     */
    public static boolean debug      = false;

    /**
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        // Minus one means no -t flag was seen, and the value is then replaced by the logical
        // processor count below.
        int numOfWorkers = -1;
        
        installTrustManager();
        
        // Arguments are read as flag/value pairs, so i steps by two and an unrecognized flag is
        // skipped together with the argument after it. For example, "-h broker -verbose -t 4"
        // visits index 0 (host becomes broker), then index 2 (debug is set and i drops to 1), then
        // index 3 (four workers).
        for (int i = 0; i < args.length; i+=2) {
            switch (args[i]) {
                case "-h": host = args[i + 1];
                    break;
                case "-p": port = Integer.parseInt(args[i + 1]);
                    break;
                case "-u": user = args[i + 1];
                    break;
                case "-passw": password = args[i + 1];
                    break;
                case "-v": virtualHost = args[i + 1];
                    break;
                case "-q": sQueue = args[i + 1];
                    break;
                case "-t": numOfWorkers = Integer.parseInt(args[i + 1]);
                    break;
                case "-ts": tempServer = args[i + 1];
                    break;
                case "-verbose": debug = true;
                    // -verbose takes no value, so stepping back one lets the loop's i+=2 land on
                    // the very next argument.
                    i--;
                    break;
                case "-help":
                    printHelp();
                    // Exits with status 1 before any worker is started.
                    System.exit(1);
                    break;
            }
        }
        
        // user already has a default and command-line values are never null, so in practice this
        // rejects a missing -passw.
        if (user == null || password == null) {
            throw new Exception("Missing mandatory cmd args! Use -help for hint");
        }
        
        if (numOfWorkers == -1) {
            numOfWorkers = Runtime.getRuntime().availableProcessors();
        }
        
        // Each Worker opens its own connection and channel, so -t also sets how many requests are
        // processed at once.
        for (int i = 0; i < numOfWorkers; i++) {
            new Worker().start();
        }
    }

    private static void printHelp() {
        System.out.println("Command line arguments:");
        System.out.println();
        System.out.println("-h       RabbitMq host          (default: localhost)");
        System.out.println("-p       RabbitMq port          (default: 5672)");
        System.out.println("-u       RabbitMq user          (default: synopsis)");
        System.out.println("-passw   RabbitMq password");
        System.out.println("-v       RabbitMq virtual host  (default: synopsis)");
        System.out.println("-q       RabbitMq queue         (default: text-extractor)");
        System.out.println("-ts      Temp server Url");
        System.out.println("-t       Workers count          (default: logical cores count)");
        System.out.println("-help  Help for lamas :-)");
    }

    private static void installTrustManager() {
        // Install the platform's default trust managers, which validate certificate chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            // Affects HttpsURLConnection instances created after this point in the JVM. If setup
            // fails, only the message is printed and startup continues with the previous default.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            System.out.println(e.getMessage());
        }
    }
}
