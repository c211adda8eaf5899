/*
 * Checks that stopping DefaultRevocationService while its CRL download is still running leaves no
 * task scheduled once that download fails. An HTTPS server with keys from PKCS12 files answers the
 * configuration path with a one-entry CRL list and every other path with 404. It holds each
 * request until the test has called stop(). The test advances Robolectric's main looper by the
 * first delay, stops the service, releases the server, and waits for the DownloadCrlErrorEvent and
 * the pause after it. Finally it expects the main looper to be empty.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.app.Application;
import android.os.Looper;

import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic CRL refresh against a loopback HTTPS server with the stand-in PKI's fiscal server
 * certificate (stubs/pki) that serves the CRL configuration and answers 404 for every CRL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultRevocationServiceTest {

    @Test
    public void downloadFailingAfterStopDoesNotStartTheServiceAgain() throws Exception {
        // stopped releases the blocked server handler after stop() has returned. failed is counted
        // down by the event subscriber.
        CountDownLatch stopped = new CountDownLatch(1);
        CountDownLatch failed = new CountDownLatch(1);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        KeyStore roots = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/pki/fiscal-server.p12"));
             InputStream rootsIn = Files.newInputStream(Paths.get("stubs/pki/truststore.p12"))) {
            keys.load(in, password);
            roots.load(rootsIn, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server presents the key from the PKCS12 key store. With null trust managers and a
        // null random source, the JSSE defaults apply.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back with getAddress when the
        // client URL is built. A backlog of 0 takes the default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("sb-dev.fiscal.example"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] config = "{\"crls\":[{\"label\":\"6.crl\",\"url\":\"/crl/6.crl\"}]}".getBytes(StandardCharsets.UTF_8);
            // Only paths under /getcrl/config receive the JSON. The CRL URL listed in it is
            // answered with 404.
            boolean isConfig = exchange.getRequestURI().getPath().startsWith("/getcrl/config");
            try {
                // the download is still running when stop() is called
                stopped.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no body, so the 404 carries none and the empty write adds
            // nothing.
            exchange.sendResponseHeaders(isConfig ? 200 : 404, isConfig ? config.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(isConfig ? config : new byte[0]);
            }
        });
        server.start();
        try {
            // The client's trust roots hold the certificate stored under test-root in the trust
            // store file.
            FiscalTrustConfig trust = new FiscalTrustConfig.Builder()
                    .clientRootStore(Collections.singletonList((X509Certificate) roots.getCertificate("test-root"))).build();
            DefaultRevocationService service = new DefaultRevocationService(new AppConfig(new FiscalClientConfig(
                    "https://sb-dev.fiscal.example:" + server.getAddress().getPort(), trust)), RuntimeEnvironment.getApplication(), null);
            service.subscribe(event -> {
                if (event instanceof DownloadCrlErrorEvent) failed.countDown();
            });
            service.start();
            // Advancing the main looper by FIRST_DELAY_MILLIS runs any task that start() scheduled
            // within that delay, so the first download reaches the blocked handler.
            ShadowLooper.idleMainLooper(DefaultRevocationService.FIRST_DELAY_MILLIS, TimeUnit.MILLISECONDS);
            // stop() runs while the download is held in the handler, and only then is the handler
            // released to answer.
            service.stop();
            stopped.countDown();

            assertTrue(failed.await(30, TimeUnit.SECONDS));
            // a failed CRL is followed by a 5 s pause before the service would be restarted
            Thread.sleep(6000);
            // A next scheduled time of zero means no task is pending on the main looper, so the
            // failed download did not schedule the service again.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        } finally {
            server.stop(0);
        }
    }
}
