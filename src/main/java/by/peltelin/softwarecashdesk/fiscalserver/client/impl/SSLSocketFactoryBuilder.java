/*
 * Builds a TLS socket factory whose certificate checks are done by an AvClientTrustManager over a
 * storage picked by the trust mode. Set it up through the constructor and optionally ignoreCrl,
 * then call build. build creates the trust manager, and getTrustManager returns that same
 * instance, or null before build. The CRL requirement in force at build time is passed to both the
 * storage and the trust manager.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.AvClientTrustManager;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CompositeCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.RevocationServiceCrlsCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.SystemCertStorage;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class SSLSocketFactoryBuilder {

    private final Context context;
    private final FiscalTrustConfig trustConfig;
    private final RevocationServiceState revocationServiceState;
    private boolean crlMandatory = true;      // по умолчанию CRL-ы обязательны

    private final CrlStorageFacility crlStorage;
    /**
     * Set only by build; kept so callers can pair the socket factory with the exact trust manager
     * it uses.
     */
    private X509TrustManager trustManager;

    public SSLSocketFactoryBuilder(Context context, FiscalTrustConfig trustConfig,
                                   RevocationServiceState revocationServiceState,
                                   CrlStorageFacility crlStorage) {
        // A null trust config is rejected here rather than failing later inside
        // createTrustManager.
        if (trustConfig == null) {
            throw new IllegalArgumentException("TrustConfig is null");
        }
        this.context = context;
        this.trustConfig = trustConfig;
        this.revocationServiceState = revocationServiceState;
        this.crlStorage = crlStorage;
    }

    /**
     * Affects only builds made after the call, because build reads the flag at that moment.
     * Nothing on this builder sets it back to required.
     */
    public SSLSocketFactoryBuilder ignoreCrl() {
        crlMandatory = false;
        return this;
    }

    SSLSocketFactory build() throws Exception {
        trustManager = createTrustManager( crlMandatory );
        // The TLS context comes from AvProvider rather than the platform default. Only the trust
        // managers are supplied; key managers and the random source are passed as null.
        SSLContext sslContext = SSLContext.getInstance("TLS", new AvProvider());
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        return sslContext.getSocketFactory();
    }

    private X509TrustManager createTrustManager(boolean crlMandatory) throws CertificateException {
        CertStorage certStorage;

        // выбираем алгоритм хранилища сертификатов
        switch( trustConfig.getTrustMode() ) {

            // Both system-based modes use the same storage: system certificates first, then
            // configured ones.
            case systemRootMode:
            case clientAndSystemRootMode:
                // хранилище, состоящее из 2-х частей:
                //	1й - сертификаты системного хранилища
                //	2й - сертификаты из настроек конфигурации
                certStorage = new CompositeCertStorage(
                        new SystemCertStorage(context, crlStorage, crlMandatory),
                        new FiscalTrustConfigCertStorage( trustConfig ));
                break;

            // Only this mode uses the shared revocation state, through the CRL storage filled by
            // the revocation service.
            case clientRootMode:
                // хранилище, состоящее из 2-х частей:
                //	1й - сертификаты из настроек конфигурации
                //	2й - CRL-ы, полученные службой отзыва
                certStorage = new CompositeCertStorage(
                        new FiscalTrustConfigCertStorage( trustConfig ),
                        new RevocationServiceCrlsCertStorage( crlStorage, crlMandatory, revocationServiceState ));
                break;

            // Any other mode makes build fail with CertificateException, so no socket factory is
            // produced without a defined trust source.
            default:
                throw new CertificateException("TrustConfig: no trust defined");
        }

        // The same flag given to the storages decides whether the trust manager adds the CRL-check
        // flags to its verification parameters.
        return new AvClientTrustManager(certStorage, crlMandatory);
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
