// Stand-in for the native provider: its X.509 certificate factory, parsing with the JDK's own factory.
package by.peltelin.crypto.conscrypt;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;
import java.util.List;

/**
 * In this stub each method hands its work to the X.509 factory of another installed provider, so
 * the objects returned are that provider's certificates, CRLs and paths, and nothing is parsed
 * natively.
 */
public class OpenSSLX509CertificateFactory extends CertificateFactorySpi {

    public static class ParsingException extends Exception {
        public ParsingException(String message) {
            super(message);
        }

        public ParsingException(Exception cause) {
            super(cause);
        }
    }

    /** The X.509 factory of the first installed provider other than this one (the JDK's). */
    static CertificateFactory jdkFactory() throws CertificateException {
        Provider p = AvProvider.otherProvider("CertificateFactory.X.509");
        if (p == null) {
            throw new CertificateException("no X.509 certificate factory installed");
        }
        return CertificateFactory.getInstance("X.509", p);
    }

    @Override
    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        return jdkFactory().generateCertificate(in);
    }

    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
        return jdkFactory().generateCertificates(in);
    }

    @Override
    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        try {
            return jdkFactory().generateCRL(in);
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
        try {
            return jdkFactory().generateCRLs(in);
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    @Override
    public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
        return jdkFactory().generateCertPath(certificates);
    }
}
