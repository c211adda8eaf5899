/*
 * Checks a DER-encoded certificate against trust material from a CertStorage and reports a
 * rejection as CertificateVerificationException carrying a CertVerifyStatus code.
 * verifyCertificate registers the provider, parses the bytes into a native certificate and passes
 * it to doVerifyCertificate. That method first checks the validity period against the clock, then
 * opens the storage's resources and runs CertVerify over the roots, intermediates and CRLs.
 * Verifier result codes are translated into status codes, and both the certificate and the storage
 * resources are closed however the check ends.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;

import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

public class ClientVerifyResourcesCertificateAuthorityStore implements CertificateAuthorityStore {

    private final CertStorage certStorage;

    public ClientVerifyResourcesCertificateAuthorityStore(CertStorage certStorage) {
        this.certStorage = certStorage;
    }

    /**
     * Only CertificateVerificationException reaches the caller unchanged; any other failure, for
     * example a CertReadException from the storage, is wrapped in IllegalStateException with its
     * message appended. Null input is rejected before the provider is registered.
     */
    @Override
    public void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException,
            CertificateVerificationException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        insertProvider();
        
        OpenSSLX509Certificate openSSLX509Certificate = OpenSSLX509Certificate.fromX509Der(certificate);
        try {
            doVerifyCertificate(openSSLX509Certificate);
        } catch (CertificateVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка проверки сертификата: " + e.getMessage(), e);
        } finally {
            // Close failures are ignored so they cannot replace the verification outcome or its
            // exception.
            try {
                openSSLX509Certificate.close();
            } catch (Exception ignore) {
            }
        }
    }

    private void doVerifyCertificate(X509Certificate certificate) throws Exception {
        try {
            // The period is checked first against the current time, so an expired or not-yet-valid
            // certificate is reported without opening the storage.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateVerificationException(CertVerifyStatus.EXPIRED);
        } catch (CertificateNotYetValidException e) {
            throw new CertificateVerificationException(CertVerifyStatus.NOT_YET_VALID);
        }
        // Try-with-resources closes the storage resources after the check, also when a status
        // exception is thrown inside.
        try (CertVerificationResources certVerificationResources = certStorage.getCertVerificationResources()) {
            // Without at least one root no chain can be built, so this fails early with
            // NO_TRUSTED_ROOT.
            if (certVerificationResources.getRootCertList() == null || certVerificationResources.getRootCertList().isEmpty()) {
                throw new CertificateVerificationException(CertVerifyStatus.NO_TRUSTED_ROOT);
            }
            X509Certificate[] rootCerts = certVerificationResources.getRootCertList().toArray(new X509Certificate[0]);
            X509Certificate[] intermediateCerts;
            // A missing intermediate or CRL list becomes an empty array, so a storage may supply
            // only roots.
            if (certVerificationResources.getIntermediateCertList() != null) {
                intermediateCerts = certVerificationResources.getIntermediateCertList().toArray(new X509Certificate[0]);
            } else {
                intermediateCerts = new X509Certificate[0];
            }
            X509CRL[] crls;
            if (certVerificationResources.getCrlList() != null) {
                crls =certVerificationResources.getCrlList().toArray(new X509CRL[0]);
            } else {
                crls = new X509CRL[0];
            }


            VerifyParams params = createVerifyParams();
            try {
                CertVerify certVerify = new CertVerify(intermediateCerts, crls, rootCerts, params);
                CertVerifyResult verifyResult = certVerify.verify(certificate, null);
                // A failed result is mapped below: a verifier code of 23 becomes REVOKED, and any
                // unlisted code becomes NO_TRUSTED_ROOT.
                if (!verifyResult.isCertValid()) {
                     int errorCode = convertCertVerifyResultCodeToExceptionCode(verifyResult.getResultCode());
                     throw new CertificateVerificationException(errorCode);
                }
            } catch (InvalidAlgorithmParameterException e) {
                // Parameter errors from building or running the verifier are also reported as
                // NO_TRUSTED_ROOT, with the original exception kept as the cause.
                throw new CertificateVerificationException(CertVerifyStatus.NO_TRUSTED_ROOT, e);
            }
        }
    }

    /**
     * The flags value is passed to the verifier as is; the verification date is the moment of the
     * call.
     */
    private VerifyParams createVerifyParams() {
        VerifyParams params = new VerifyParams();
        long flags = 20494L;
        params.setFlags(flags);
        Date date = new Date();
        params.setDate(date);
        return params;
    }

    /**
     * The provider goes in at position 1, the highest priority, and only when no provider with
     * that name is registered, so repeated calls add nothing once it is present.
     */
    private void insertProvider() {
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.insertProviderAt(new AvProvider(), 1);
        }
    }

    // maps the verifier's result code to a CertVerifyStatus value
    private static int convertCertVerifyResultCodeToExceptionCode(int resultCode) {
        switch (resultCode) {
            case 2:
                return CertVerifyStatus.NO_TRUSTED_ROOT;
            case 3:
                return CertVerifyStatus.CRL_NOT_FOUND;
            case 9:
                return CertVerifyStatus.NOT_YET_VALID;
            case 10:
                return CertVerifyStatus.EXPIRED;
            case 11:
            case 12:
                return CertVerifyStatus.CRL_INVALID;
            case 23:
                return CertVerifyStatus.REVOKED;
            default:
                return CertVerifyStatus.NO_TRUSTED_ROOT;
        }
    }
}
