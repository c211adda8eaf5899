package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

/**
 * Checks a DER certificate against the trusted roots and the revocation lists.
 */
public interface CertificateAuthorityStore {

    void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException;
}
