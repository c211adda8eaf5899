/*
 * Checks a peer's certificate chain for TLS. The leaf's validity dates are checked first; then a
 * fresh set of verification resources from the CertStorage supplies roots, extra intermediates and
 * CRLs to CertVerify. The chain's own intermediates and the storage's are merged without
 * duplicates. The verify parameters carry the current time, the CRL flags when CRLs are required,
 * and an optional host or IP. Failures are reported through CertValidityException with a
 * CertVerifyStatus code and its text, and any exception that is not a CertificateException is
 * wrapped in one.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that verifies certificate chains with CertVerify against
 * the certificates and CRL lists provided by a CertStorage.
 */
public class AvClientTrustManager implements X509TrustManager, X509HostCheckingTrustManager {

	private CertStorage certStorage;

    /**
     * Defaults to required CRLs; only the two-argument constructor can clear it.
     */
    private boolean crlMandatory = true;

    public AvClientTrustManager(CertStorage certStorage) {
        this(certStorage, true);
    }
    public AvClientTrustManager(CertStorage certStorage, boolean crlMandatory) {
        this.certStorage = certStorage;
        this.crlMandatory = crlMandatory;
    }

    /**
     * Client checks and plain server checks run the same verification with no host, so no host
     * name or IP is matched.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, null);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, null);
    }

    @Override
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
        checkTrusted(chain, authType, host);
        return Arrays.asList(chain);
    }

    /**
     * No issuer hints are sent to the peer; trust is decided entirely in checkTrusted.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] {};
    }

    /**
     * Verifies the certificate chain against the trust material of the
     * certificate storage.
     *
     * @param chain
     *            Certificate chain sent by the peer.
     * @param authType
     *            Authentication method.
     * @param host
     *            host name or IP to check, or null to skip the host check.
     * @throws CertificateException
     */
    private void checkTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
        // A missing chain, leaf or auth type raises IllegalArgumentException, not
        // CertificateException, so it is not handled as a failed certificate.
        if (  chain == null || chain.length == 0 || chain[0] == null
           || authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("null or zero-length parameter");
        }

        X509Certificate certificateToVerify = chain[0];
        // Everything after the leaf counts as an intermediate, in chain order; a one-element chain
        // gives an empty array.
        X509Certificate[] chainIntermediateCertificates = Arrays.copyOfRange(chain, 1, chain.length);

        try {
            try {
                // Validity is checked against the current time before any storage is opened, so an
                // expired or not-yet-valid leaf fails without touching the storage.
                certificateToVerify.checkValidity();
            } catch (CertificateExpiredException e) {
                int verifyErrorCode = CertVerifyStatus.EXPIRED;
                throw new CertValidityException(verifyErrorCode, CertVerifyStatus.convertVerifyStatusToString(verifyErrorCode));
            } catch (CertificateNotYetValidException e) {
                int verifyErrorCode = CertVerifyStatus.NOT_YET_VALID;
                throw new CertValidityException(verifyErrorCode, CertVerifyStatus.convertVerifyStatusToString(verifyErrorCode));
            }

            // Resources are fetched on every call and closed when the block ends, including on
            // failure.
            try (CertVerificationResources certVerificationResources = certStorage.getCertVerificationResources()) {
                // An absent or empty root list fails at once as NO_TRUSTED_ROOT instead of being
                // passed to CertVerify.
                if( certVerificationResources.getRootCertList() == null
                        || certVerificationResources.getRootCertList().isEmpty() ) {
                    int verifyErrorCode = CertVerifyStatus.NO_TRUSTED_ROOT;
                    throw new CertValidityException(verifyErrorCode, CertVerifyStatus.convertVerifyStatusToString(verifyErrorCode));
                }

                // Chain intermediates are added before storage ones, so when both hold the same
                // certificate the peer's copy is the one kept.
                X509Certificate[] intermediateCerts = mergeUniquelyIntermediateCerts(chainIntermediateCertificates,
                        certVerificationResources.getIntermediateCertList());

                X509Certificate[] rootCerts =
                        certVerificationResources.getRootCertList().toArray(new X509Certificate[0]);

                X509CRL[] crls;
                // A storage without CRLs gives an empty array; whether verification then passes
                // depends on the CRL flags.
                if( certVerificationResources.getCrlList() != null ) {
                    crls = certVerificationResources.getCrlList().toArray(new X509CRL[0]);
                }
                else {
                    crls = new X509CRL[0];
                }

                VerifyParams params = createVerifyParams(host);

                CertVerify certVerify = new CertVerify(intermediateCerts, crls, rootCerts, params);

                try {
                    // Only the leaf is passed for verification; the intermediates and roots were
                    // given to the CertVerify constructor, and the second argument is null.
                    CertVerifyResult verifyResult = certVerify.verify(certificateToVerify, null);
                    if( !verifyResult.isCertValid() ) {
                        int verifyErrorCode = convertResultCodeToVerifyStatus( verifyResult.getResultCode() );
                        throw new CertValidityException(verifyErrorCode, CertVerifyStatus.convertVerifyStatusToString(verifyErrorCode));
                    }
                }
                catch(InvalidAlgorithmParameterException e) {
                    // Parameter errors from CertVerify are reported as NO_TRUSTED_ROOT, with the
                    // original exception kept as the cause.
                    int verifyErrorCode = CertVerifyStatus.NO_TRUSTED_ROOT;
                    throw new CertValidityException(verifyErrorCode, CertVerifyStatus.convertVerifyStatusToString(verifyErrorCode), e);
                }
            }
        }
        catch (CertificateException e) {
            // CertificateException subtypes are rethrown unchanged so their codes survive. Any
            // other exception, including one thrown while closing the resources, is wrapped with
            // its message.
            throw e;
        }
        catch (Exception e) {
            throw new CertificateException(e.getMessage(), e);
        }

    }


    private X509Certificate[] mergeUniquelyIntermediateCerts(X509Certificate[] chain, List<X509Certificate> clientSubCerts) throws CertificateEncodingException {
        // Order-preserving merge that uses CertUtils identity (serial number plus subject key id)
        // rather than equals; a null storage list adds nothing.
        List<X509Certificate> intermediateCertificates = new ArrayList<>();
        for (int i = 0; i < chain.length; i++) {
            CertUtils.addCertUniquely(intermediateCertificates, chain[i]);
        }

        if( clientSubCerts != null ) {
            for (int i = 0; i < clientSubCerts.size(); i++) {
                CertUtils.addCertUniquely(intermediateCertificates, clientSubCerts.get(i));
            }
        }

        return intermediateCertificates.toArray(new X509Certificate[0]);
    }

    /**
     * Builds the verification parameters: flags, current date and host.
     *
     * @param host host name or IP address, may be null
     * @return verification parameters
     */
    private VerifyParams createVerifyParams(String host) {
        VerifyParams params = new VerifyParams();

        // при обязательных CRL-ах добавляются флаги их проверки
        long flags = 16386L;
        if( crlMandatory ) {
            flags |= 0x100cL;
        }
        params.setFlags(flags);

        // Verification uses the current clock time, so the same chain can pass now and fail later
        // as certificates or CRLs expire.
        Date date = new Date();
        params.setDate(date);

        if( host != null ) {
            // IP literals are extracted and matched as addresses; anything else is matched as a
            // host name.
            if (IpMatcher.isIp(host)) {
                String ip = IpMatcher.extractIp(host);
                params.setIP(ip);
            } else {
                params.setHostname(host);
            }
        }

        return params;
    }

    private int convertResultCodeToVerifyStatus(int resultCode) {
        // Result codes map as listed: for example, 23 becomes REVOKED, and both 11 and 12 become
        // CRL_INVALID. Any unlisted code, such as 5, falls through to NO_TRUSTED_ROOT.
        switch(resultCode) {
            case 0:
                return CertVerifyStatus.OK;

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
        }

        return CertVerifyStatus.NO_TRUSTED_ROOT;
    }
}
