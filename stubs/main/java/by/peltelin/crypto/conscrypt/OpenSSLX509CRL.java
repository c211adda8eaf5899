// Stand-in for the native provider: a CRL behind a native X509_CRL reference, kept as a JDK CRL.
package by.peltelin.crypto.conscrypt;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

public class OpenSSLX509CRL extends X509CRLDelegate {

    private final X509CRL crl;
    private long context;

    private OpenSSLX509CRL(X509CRL crl) {
        this.crl = crl;
        this.context = NativeCrypto.newRef(crl);
    }

    public static OpenSSLX509CRL fromX509DerInputStream(InputStream in)
            throws OpenSSLX509CertificateFactory.ParsingException {
        try {
            X509CRL crl = (X509CRL) OpenSSLX509CertificateFactory.jdkFactory().generateCRL(in);
            if (crl == null) {
                throw new OpenSSLX509CertificateFactory.ParsingException("no CRL in stream");
            }
            return new OpenSSLX509CRL(crl);
        } catch (CertificateException | java.security.cert.CRLException | ClassCastException e) {
            throw new OpenSSLX509CertificateFactory.ParsingException(e);
        }
    }

    @Override
    X509CRL delegate() {
        return crl;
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
