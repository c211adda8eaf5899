// Stand-in for the native provider: a native copy of any X509CRL, kept as a JDK CRL.
package by.peltelin.crypto.conscrypt;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

public class OpenSSLCRLHolder extends X509CRLDelegate {

    private final X509CRL crl;
    private final long context;

    public OpenSSLCRLHolder(byte[] encoded) throws CRLException {
        try {
            crl = (X509CRL) OpenSSLX509CertificateFactory.jdkFactory().generateCRL(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
        if (crl == null) {
            throw new CRLException("no CRL in data");
        }
        context = NativeCrypto.newRef(crl);
    }

    /** An encoding failure gives IllegalArgumentException. */
    public static OpenSSLCRLHolder getCRLHolder(X509CRL crl) {
        if (crl instanceof OpenSSLCRLHolder) {
            return (OpenSSLCRLHolder) crl;
        }
        try {
            return new OpenSSLCRLHolder(crl.getEncoded());
        } catch (CRLException e) {
            throw new IllegalArgumentException("Can not parse CRL", e);
        }
    }

    @Override
    X509CRL delegate() {
        return crl;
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
