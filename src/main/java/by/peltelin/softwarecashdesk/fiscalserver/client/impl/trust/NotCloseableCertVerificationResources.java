/*
 * Carries the root certificates, intermediate certificates and CRLs supplied by the caller as one
 * CertVerificationResources. Each list is returned exactly as passed, null included, and close
 * releases nothing.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

class NotCloseableCertVerificationResources implements CertVerificationResources {

    private List<X509Certificate> rootCerts;
    private List<X509Certificate> intermediateCerts;
    private List<X509CRL> crls;

    public NotCloseableCertVerificationResources(List<X509Certificate> rootCerts, List<X509Certificate> intermediateCerts, List<X509CRL> crls) {
        this.rootCerts = rootCerts;
        this.intermediateCerts = intermediateCerts;
        this.crls = crls;
    }

    /**
     * Nothing is released here, so CRLs taken from a CRL storage, which may keep them cached, stay
     * usable after this object is closed.
     */
    @Override
    public void close() throws Exception {

    }

    @Override
    public List<X509Certificate> getRootCertList() {
        return rootCerts;
    }

    @Override
    public List<X509Certificate> getIntermediateCertList() {
        return intermediateCerts;
    }

    @Override
    public List<X509CRL> getCrlList() {
        return crls;
    }
}
