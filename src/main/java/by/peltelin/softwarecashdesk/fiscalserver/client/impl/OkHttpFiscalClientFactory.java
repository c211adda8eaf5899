/*
 * Builds the fiscal-server client parts from one app config, Android context and CRL store: an
 * OkHttp-based FiscalClient, a revocation service, message digests and a certificate-authority
 * store. One RevocationServiceState object, created with the factory, is passed to the HTTP client
 * builder and to every StatefulRevocationService. In clientRootMode it also goes to the CA store's
 * CRL storage, so starting any revocation service made here flips the flag they all read. Each
 * create call builds new objects; only the config, context, CRL store and that state are shared.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.config.AppConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.JacksonObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.OkHttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.ClientVerifyResourcesCertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CompositeCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.FiscalTrustConfigCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.RevocationServiceCrlsCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.SystemCertStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.OkHttpClient;

class OkHttpFiscalClientFactory implements FiscalClientFactory {
    private final AppConfigInterface config;
    private final Context context;
    private final CrlStorageFacility crlStorage;
    /**
     * Never reassigned in this class, so the same instance reaches every client, revocation
     * service and CA store this factory creates.
     */
    private RevocationServiceState revocationServiceState = new DefaultRevocationServiceState();

    public OkHttpFiscalClientFactory(Context context, AppConfigInterface config, CrlStorageFacility crlStorage) {
        this.config = config;
        this.context = context;
        this.crlStorage = crlStorage;
    }

    @Override
    public FiscalClient createClient() {
        // Any failure while building the TLS-enabled client, checked or unchecked, comes out as
        // IllegalStateException with the cause kept, so callers need not handle the builder's
        // checked exceptions.
        try {
            DefaultHttpClient.Builder httpClientBuilder = new DefaultHttpClient.Builder();
            // Trust config, the fixed cipher suite list and the timeouts are applied on every
            // call. Passing the shared revocation state and CRL store lets the client's
            // certificate checks use the same CRLs and flag as the revocation service and CA
            // store.
            OkHttpClient httpClient = httpClientBuilder
                    .context(context)
                    .trustConfig(config.getFiscalServerConfig().getTrustConfig())
                    .cipherSuites("DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89")
                    .connectTimeout(20)
                    .readTimeout(30)
                    .revocationServiceState(revocationServiceState)
                    .crlStorage(crlStorage)
                    .build()
                    .getHttpClient();

            // The repository receives both the configured OkHttp client and the fiscal server
            // config, and HttpFiscalClient pairs it with a Jackson-based marshaller.
            HttpRepository repository = new OkHttpRepository(httpClient, config.getFiscalServerConfig());
            ObjectMarshaller marshaller = new JacksonObjectMarshaller();
            return new HttpFiscalClient(repository, marshaller);
        }
        catch(Exception e) {
            throw new IllegalStateException("TLS initialization failed", e);
        }
    }

    @Override
    public RevocationService createRevocationService() {
        // Each call creates a new underlying revocation service, wrapped so that starting it sets
        // the shared state to enabled. Because every wrapper holds the same state, starting any
        // one of them enables it for clients and CA stores from this factory.
        return new StatefulRevocationService(new DefaultRevocationService(config, context, crlStorage), revocationServiceState);
    }

    @Override
    public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {
        try {
            return new MessageDigestIntImpl(algorithm, context);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e ) {
            throw new IllegalStateException("MessageDigest initialization failed", e);
        }
    }

    @Override
    public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {

        CertStorage certStorage;

        // выбираем алгоритм хранилища сертификатов
        FiscalTrustConfig trustConfig = config.getFiscalServerConfig().getTrustConfig();
        // clientRootMode trusts configured certificates plus CRLs gathered by the revocation
        // service, with CRLs required. Every other mode falls to system certificates plus
        // configured ones, unlike SSLSocketFactoryBuilder, which rejects modes it does not list.
        if( trustConfig.getTrustMode() == FiscalTrustConfig.RootMode.clientRootMode) {
            // хранилище, состоящее из 2-х частей:
            //	1й - сертификаты из настроек конфигурации
            //	2й - CRL-ы, полученные службой отзыва
            certStorage = new CompositeCertStorage(
                    new FiscalTrustConfigCertStorage( trustConfig ),
                    new RevocationServiceCrlsCertStorage( crlStorage, true, revocationServiceState ));
        }
        else {
            // хранилище, состоящее из 2-х частей:
            //	1й - сертификаты системного хранилища
            //	2й - сертификаты из настроек конфигурации
            certStorage = new CompositeCertStorage(
                    new SystemCertStorage(context, crlStorage),
                    new FiscalTrustConfigCertStorage( trustConfig ));
        }

        // The chosen storage is wrapped as the CertificateAuthorityStore the caller receives.
        return new ClientVerifyResourcesCertificateAuthorityStore(certStorage);
    }

}
