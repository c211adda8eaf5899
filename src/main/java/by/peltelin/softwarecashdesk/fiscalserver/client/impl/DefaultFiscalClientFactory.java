/*
 * Acts as a lazy front for the real client factory: each factory method forwards to an
 * OkHttpFiscalClientFactory created on first use. That delegate is built from the Android context,
 * an AppConfig wrapping the given client config, and a cached CRL storage kept on disk under the
 * app's files directory. Any failure while building it is rethrown as IllegalStateException from
 * whichever method triggered it.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CachedCrlStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorage;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

import java.io.File;

public class DefaultFiscalClientFactory implements FiscalClientFactory {

    private final Context context;
    private final FiscalClientConfig config;

    private FiscalClientFactory delegate;

    public DefaultFiscalClientFactory(Context context, FiscalClientConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public FiscalClient createClient() {
        return getOrCreateFactory().createClient();
    }

    @Override
    public RevocationService createRevocationService() {
        return getOrCreateFactory().createRevocationService();
    }

    @Override
    public MessageDigest createMessageDigest(String algorithm) throws IllegalStateException {
        return getOrCreateFactory().createMessageDigest(algorithm);
    }

    @Override
    public CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException {
        return getOrCreateFactory().createCertificateAuthorityStore();
    }

    /**
     * If construction throws, delegate stays null, so the next call tries to build it again
     * instead of reusing a failed result.
     */
    private FiscalClientFactory getOrCreateFactory() {
        if (delegate == null) {
            try {
                delegate = new OkHttpFiscalClientFactory(context, new AppConfig(config), createCrlStorage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return delegate;
    }

    /**
     * The "avcrl" folder sits inside the app's private files directory; mkdirs also creates
     * missing parents and has no effect when the folder exists. The file-backed CRL storage is
     * wrapped in CachedCrlStorage before being handed to the factory.
     */
    private CrlStorageFacility createCrlStorage() {
        File directory = new File(context.getFilesDir(), "avcrl");
        directory.mkdirs();
        return new CachedCrlStorage(new CrlStorage(directory, CrlStorage.CrlType.OPENSSL_X509_CRL));
    }
}
