/*
 * Starts the stand-ins for the app's two outside services inside the test JVM: the MD server
 * (parent and kid profiles, MdServer) and the MDM server that commands the children's devices
 * (MdmServer). Neither real service is rebuilt here; the stand-ins keep in memory the devices of
 * stubs/server/devices.json and what the app sent. Port 80 (http) serves md.example's
 * /api/index.php and the app icons, port 443 (https) serves every MDM API host; the names go to
 * the loopback address that stubs/server/hosts gives them (-Djdk.net.hosts.file).
 *
 * The https key store and the trust store the app side reads (-Djavax.net.ssl.trustStore) were
 * made once, with SAN = every name in stubs/server/hosts:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=MDM stand-in"
 *     -ext "SAN=dns:md.example,dns:www.platform-a.example,..." -keystore server.jks -storetype JKS
 *     -storepass changeit -keypass changeit
 *   keytool -exportcert -alias standin -keystore server.jks -storepass changeit -file standin.cer
 *   keytool -importcert -noprompt -alias standin -file standin.cer -keystore truststore.jks
 *     -storetype JKS -storepass changeit
 *
 * Paths are relative to the project root, the working directory of the test JVM.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    static final String DIR = "stubs/server/";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static boolean started;

    private Servers() {
    }

    /**
     * Starts both servers once per JVM; later calls do nothing. They listen on the address that
     * the hosts file gives the app's hosts.
     */
    public static synchronized void start() {
        if (started) return;
        reset();
        try {
            InetAddress address = InetAddress.getByName("md.example");
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            http.createContext("/api/", new MdServer());
            http.createContext("/icons/", new MdmServer());
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new MdmServer());
            launch(http);
            launch(https);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers could not start", e);
        }
        started = true;
    }

    /** Forgets parents, kids and everything sent to the devices, and reloads devices.json. */
    public static synchronized void reset() {
        MdServer.reset();
        MdmServer.reset();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(DIR + "server.jks")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the TLS classes now: under Robolectric, Conscrypt, once first among the
        // providers, breaks the JDK's TLS set-up if it runs later.
        ssl.createSSLEngine();
        return ssl;
    }

    /** Daemon threads throughout, so the servers never keep the JVM alive. */
    private static void launch(final HttpServer server) throws InterruptedException {
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-" + server.getAddress().getPort());
                t.setDaemon(true);
                return t;
            }
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }
}
