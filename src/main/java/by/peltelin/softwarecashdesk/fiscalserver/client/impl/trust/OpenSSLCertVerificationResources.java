/*
 * Holds the root certificates, intermediate certificates and CRLs for one verification. The
 * getters return the lists exactly as given. Close releases each CRL that is an OpenSSLX509CRL and
 * leaves certificates and other CRL types alone, so those CRLs must not be used after close.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Class to combine certs and crls into one object
 */
class OpenSSLCertVerificationResources implements CertVerificationResources {

    private List<X509Certificate> rootCerts;
    private List<X509Certificate> intermediateCerts;
    private List<X509CRL> crls;

    public OpenSSLCertVerificationResources(List<X509Certificate> rootCerts, List<X509Certificate> intermediateCerts, List<X509CRL> crls) {
        this.rootCerts = rootCerts;
        this.intermediateCerts = intermediateCerts;
        this.crls = crls;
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

    @Override
    public void close() throws Exception {
        // A null CRL list is allowed and leaves nothing to release.
        if (crls != null) {
            for (X509CRL crl : crls) {
                if (crl instanceof OpenSSLX509CRL) {
                    // A failure on one CRL is dropped, so the remaining CRLs are still closed.
                    try {
                        ((OpenSSLX509CRL) crl).close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
