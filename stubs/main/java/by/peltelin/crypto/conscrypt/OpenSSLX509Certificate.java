// Stand-in for the native provider: a certificate behind a native X509 reference, kept as a JDK certificate.
package by.peltelin.crypto.conscrypt;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class OpenSSLX509Certificate extends X509CertificateDelegate {

    private long context;
    private final X509Certificate cert;

    /** Takes over the reference, which close or collection frees. */
    public OpenSSLX509Certificate(long context) {
        this.context = context;
        this.cert = NativeCrypto.get(context, X509Certificate.class);
    }

    /** Parses DER; a malformed certificate gives IllegalArgumentException. */
    public static OpenSSLX509Certificate fromX509Der(byte[] encoded) {
        try {
            X509Certificate c = (X509Certificate) OpenSSLX509CertificateFactory.jdkFactory()
                    .generateCertificate(new ByteArrayInputStream(encoded));
            return new OpenSSLX509Certificate(NativeCrypto.newRef(c));
        } catch (CertificateException | ClassCastException e) {
            throw new IllegalArgumentException("Can not parse certificate: " + e.getMessage(), e);
        }
    }

    @Override
    X509Certificate delegate() {
        return cert;
    }

    public long getContext() {
        return context;
    }

    public synchronized void close() {
        NativeCrypto.free(context);
        context = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
