/*
 * Both matches delegate to the attribute certificate set beforehand, and each returns false while
 * none is set.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.cert.X509Certificate;

/**
 * Selects the certificates an attribute certificate names: its holder's and its issuer's.
 */
public class X509CertSelector {

    private X509AttributeCertificate attributeCertificate;

    /**
     * Passing null turns every later match into false.
     */
    public void setAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
    }

    /**
     * Checks whether cert is the holder of the attribute certificate.
     */
    public boolean matchAttributeCertificate(X509Certificate cert) {
        return attributeCertificate != null && attributeCertificate.isHeldBy(cert);
    }

    /**
     * Checks whether cert issued the attribute certificate.
     */
    public boolean matchAttributeCertificateIssuer(X509Certificate cert) {
        return attributeCertificate != null && attributeCertificate.isIssuedBy(cert);
    }
}
