// Stand-in for the native provider: a PKCS#7 SignedData, of which the verifier reads the certificates.
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLCertStack;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class PKCS7 {

    private final OpenSSLCertStack certs = new OpenSSLCertStack();
    private final Object[] held;

    /** Reads the certificates of a DER PKCS#7 SignedData. */
    public PKCS7(byte[] encoded) throws CertificateException {
        // The stub reads the encoding with the default provider's X.509 factory and keeps only the
        // certificates; no signer information is parsed.
        Object[] parsed = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(encoded)).toArray();
        for (Object c : parsed) {
            NativeCrypto.sk_X509_push(certs.getNativeRef(), NativeCrypto.newRef((Certificate) c));
        }
        held = parsed;
    }

    public PKCS7 getPKCS7Context() {
        return this;
    }

    public OpenSSLCertStack getCertStack() {
        return certs;
    }

    public void dummyTouch() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            for (int i = 0; i < held.length; i++) {
                NativeCrypto.free(NativeCrypto.sk_X509_value(certs.getNativeRef(), i));
            }
        } finally {
            super.finalize();
        }
    }
}
