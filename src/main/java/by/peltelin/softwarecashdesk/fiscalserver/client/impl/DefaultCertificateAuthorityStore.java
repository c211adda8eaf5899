/*
 * Checks one DER-encoded certificate against the configured trust roots and revocation lists,
 * treating it as a client certificate with the "BIGN" auth type. verifyCertificate makes sure the
 * crypto provider is registered, then doVerifyCertificate builds a fresh trust manager for each
 * call from the current trust mode and runs the check. Every failure leaves as
 * CertificateVerificationException: a CertValidityException keeps its own code, and the other
 * listed checked exceptions get code -10. In this class revocation lists are always requested as
 * mandatory.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvClientTrustManager;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertValidityException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CompositeCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.RevocationServiceCrlsCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.SystemCertStorage;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DefaultCertificateAuthorityStore implements CertificateAuthorityStore {

    private final Context context;
    private final FiscalTrustConfig trustConfig;
    private final RevocationServiceState revocationServiceState;
    private final CrlStorageFacility crlStorage;

    public DefaultCertificateAuthorityStore(Context context,
                                            FiscalTrustConfig trustConfig,
                                            RevocationServiceState revocationServiceState,
                                            CrlStorageFacility crlStorage) {
        this.context = context;
        this.trustConfig = trustConfig;
        this.revocationServiceState = revocationServiceState;
        this.crlStorage = crlStorage;
    }

    /**
     * A null certificate fails with IllegalArgumentException before any provider work.
     * CertValidityException is caught first so its code is kept, an existing
     * CertificateVerificationException passes through unchanged, and the rest map to -10 with a
     * message naming the failure kind.
     */
    @Override
    public void verifyCertificate(byte[] certificate) throws IllegalArgumentException, IllegalStateException, CertificateVerificationException {
        if (certificate == null)
            throw new IllegalArgumentException("certificate is null");
        // Registers the provider before the certificate is parsed or checked in this call.
        insertProvider();
        try {
            doVerifyCertificate(certificate);
        } catch (CertValidityException cve) {
            throw new CertificateVerificationException(cve.getCode(), cve);
        } catch (CertificateVerificationException cve) {
            throw cve;
        } catch (CertificateException ce) {
            throw new CertificateVerificationException(-10, ce);
        } catch (NoSuchAlgorithmException nsae) {
            throw new CertificateVerificationException(-10, "Неподдерживаемый алгоритм", nsae);
        } catch (KeyStoreException kse) {
            throw new CertificateVerificationException(-10, "Ошибка хранилища сертификатов", kse);
        } catch (IOException ioe) {
            throw new CertificateVerificationException(-10, "Ошибка ввода/вывода", ioe);
        }
    }

    /**
     * Only the certificate itself is passed as the chain, a one-element array, so no intermediate
     * certificates come from the caller.
     */
    private void doVerifyCertificate(byte[] certificate) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Passing true makes CRLs mandatory for both the storages and the trust manager.
        X509TrustManager clientTrustManager = createTrustManager(true);
        X509Certificate[] chain = {OpenSSLX509Certificate.fromX509Der(certificate)};
        String authType = "BIGN";
        clientTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * A null trust config throws CertificateException, which the caller maps to code -10.
     * clientRootMode combines the configured roots with CRLs from the revocation-service storage;
     * systemRootMode and clientAndSystemRootMode fall through to the same branch and build
     * identical storage from system certificates plus the configured ones; any other mode throws.
     */
    private X509TrustManager createTrustManager(boolean isCrlMandatory) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        if (trustConfig == null)
            throw new CertificateException("TrustConfig is null");
        CertStorage certStorage;
        switch (trustConfig.getTrustMode()) {
            case clientRootMode:
                certStorage = new CompositeCertStorage(
                        new FiscalTrustConfigCertStorage(trustConfig)
                        , new RevocationServiceCrlsCertStorage(crlStorage, isCrlMandatory, revocationServiceState));
                break;
            case systemRootMode:
            case clientAndSystemRootMode:
                certStorage = new CompositeCertStorage(new SystemCertStorage(context, crlStorage, isCrlMandatory)
                        , new FiscalTrustConfigCertStorage(trustConfig));
                break;
            default:
                throw new CertificateException("TrustConfig: no trust defined");
        }
        return new AvClientTrustManager(certStorage, isCrlMandatory);
    }

    /**
     * Registration is skipped when a provider named "AvAndroidProvider" is already present, so
     * repeated calls add no duplicates; position 1 puts it first in provider lookups.
     */
    private void insertProvider() {
        if (Security.getProvider("AvAndroidProvider") == null) {
            Security.insertProviderAt(new AvProvider(), 1);
        }
    }
}
