// Stand-in for the native provider: a native copy of any X509Certificate, kept as a JDK certificate.
package by.peltelin.crypto.conscrypt;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class OpenSSLX509CertificateHolder extends X509CertificateDelegate {

    private final X509Certificate cert;
    private final long context;

    /**
     * The stub re-parses the certificate's encoding with another provider's factory and keeps that
     * copy as the delegate.
     */
    public OpenSSLX509CertificateHolder(X509Certificate certificate) throws CertificateEncodingException {
        try {
            cert = (X509Certificate) OpenSSLX509CertificateFactory.jdkFactory()
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw e;
        } catch (CertificateException e) {
            throw new CertificateEncodingException(e.getMessage(), e);
        }
        context = NativeCrypto.newRef(cert);
    }

    public static OpenSSLX509CertificateHolder getCertificateHolder(X509Certificate certificate)
            throws CertificateEncodingException {
        if (certificate instanceof OpenSSLX509CertificateHolder) {
            return (OpenSSLX509CertificateHolder) certificate;
        }
        return new OpenSSLX509CertificateHolder(certificate);
    }

    @Override
    X509Certificate delegate() {
        return cert;
    }

    public long getContext() {
        return context;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NativeCrypto.free(context);
        } finally {
            super.finalize();
        }
    }
}
