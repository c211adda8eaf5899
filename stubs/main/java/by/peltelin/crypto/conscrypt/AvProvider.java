// Stand-in for the native provider: AvAndroidProvider, its X.509 factory and its TLS with the bign suites.
package by.peltelin.crypto.conscrypt;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class AvProvider extends Provider {

    public static final String NAME = "AvAndroidProvider";

    /** bign suite name to the JSSE (ECDHE-ECDSA) suite that stands for it; JSSE does the handshake. */
    static final Map<String, String> BIGN_SUITES;
    static {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // In this stub a bign name only picks the JSSE suite on the right, so the connection is
        // negotiated with that ECDHE-ECDSA suite and not with a bign suite.
        m.put("DHT-BIGN-BELT-CTR-HBELT", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        m.put("DHE-BIGN-BELT-CTR-HBELT", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        m.put("AVSTB-BDH-GOST89", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        BIGN_SUITES = Collections.unmodifiableMap(m);
    }

    private static final Logger LOG = Logger.getLogger(NAME);

    public AvProvider() {
        super(NAME, 1.0, "bign TLS and X.509 (stand-in over the JDK)");
        put("CertificateFactory.X.509", OpenSSLX509CertificateFactory.class.getName());
        put("SSLContext.TLS", TlsContext.class.getName());
    }

    /** The first installed provider other than this one that offers the service. */
    static Provider otherProvider(String service) {
        Provider[] providers = Security.getProviders(service);
        if (providers != null) {
            for (Provider p : providers) {
                if (!NAME.equals(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    public static void debug(String message) {
        LOG.fine(message);
    }

    public static void debug(String message, Throwable e) {
        LOG.log(Level.FINE, message, e);
    }

    /** TLS context over another provider's (the JDK's); its sockets also answer to the bign suite names. */
    public static final class TlsContext extends SSLContextSpi {

        private final SSLContext jdk;

        public TlsContext() throws NoSuchAlgorithmException {
            Provider p = otherProvider("SSLContext.TLS");
            if (p == null) {
                throw new NoSuchAlgorithmException("no TLS provider installed");
            }
            jdk = SSLContext.getInstance("TLS", p);
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            jdk.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new BignSSLSocketFactory(jdk.getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }
}
