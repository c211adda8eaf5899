/*
 * Builds an OkHttpClient set up for TLS with the crypto provider's cipher suites. The nested
 * Builder collects context, CRL storage, trust config, revocation state, timeouts and a cipher
 * list; build() registers the provider, gets a socket factory and matching trust manager from
 * SSLSocketFactoryBuilder, limits connections to the chosen suites on TLS 1.0 to 1.2, and turns
 * redirects off. The result keeps the socket factory and trust manager beside the client but
 * exposes only the client.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class DefaultHttpClient {

    private final SSLSocketFactory sslSocketFactory;
    private final X509TrustManager trustManager;
    private final OkHttpClient httpClient;

    protected DefaultHttpClient(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager, OkHttpClient httpClient) {
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
        this.httpClient = httpClient;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Defaults are: CRLs checked, 30-second connect and 60-second read timeouts, three
     * comma-separated suites, a trust config from an empty builder, and a revocation state that
     * reports disabled. context and crlStorage start as null and reach SSLSocketFactoryBuilder
     * unchanged if never set.
     */
    public static class Builder {

        private Context context;
        private CrlStorageFacility crlStorage;
        private boolean ignoreCrl = false;
        private int connectTimeout = 30;
        private int readTimeout = 60;
        private String cipherSuites = "DHT-BIGN-BELT-CTR-HBELT,DHE-BIGN-BELT-CTR-HBELT,AVSTB-BDH-GOST89";
        private FiscalTrustConfig trustConfig = new FiscalTrustConfig.Builder().build();
        /**
         * The default state always answers false and discards setEnabled, so it stays disabled
         * whatever callers do.
         */
        private RevocationServiceState revocationServiceState = new RevocationServiceState() {

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void setEnabled(boolean enabled) {
            }
        };

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * This flag is one-way; no builder method turns CRL checking back on.
         */
        public Builder ignoreCrl() {
            this.ignoreCrl = true;
            return this;
        }

        /**
         * The list is split on bare commas with no trimming, so "A, B" yields " B" with a leading
         * space as a suite name.
         */
        public Builder cipherSuites(String cipherSuites) {
            this.cipherSuites = cipherSuites;
            return this;
        }

        /**
         * Both timeouts are in seconds; build() applies them with TimeUnit.SECONDS.
         */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder trustConfig(FiscalTrustConfig trustConfig) {
            this.trustConfig = trustConfig;
            return this;
        }

        public Builder revocationServiceState(RevocationServiceState revocationServiceState) {
            this.revocationServiceState = revocationServiceState;
            return this;
        }

        public Builder crlStorage(CrlStorageFacility crlStorage) {
            this.crlStorage = crlStorage;
            return this;
        }

        /**
         * Each call registers the provider first, then creates a new socket factory, trust manager
         * and client, so separate builds share none of them.
         */
        public DefaultHttpClient build() throws Exception {

            insertProvider();

            SSLSocketFactoryBuilder sslSocketFactoryBuilder = new SSLSocketFactoryBuilder(context, trustConfig, revocationServiceState, crlStorage);
            if (ignoreCrl) {
                sslSocketFactoryBuilder.ignoreCrl();
            }
            SSLSocketFactory sslSocketFactory = sslSocketFactoryBuilder.build();
            // The trust manager comes from the same builder after build(), so it matches the
            // socket factory that OkHttp requires it to be paired with.
            X509TrustManager trustManager = sslSocketFactoryBuilder.getTrustManager();

            List<ConnectionSpec> specList = new ArrayList<>();
            String[] cs = cipherSuites.split(",");
            // MODERN_TLS is only the starting point; versions and suites are overridden. Because
            // this is the only spec and CLEARTEXT is absent, OkHttp refuses plain http URLs.
            specList.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                    .cipherSuites(cs)
                    .build());

            // With both redirect options off, a 3xx reply is returned to the caller as an ordinary
            // response instead of being followed.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .connectionSpecs(specList)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();

            return new DefaultHttpClient(sslSocketFactory, trustManager, httpClient);
        }

        /**
         * Same name check as the certificate store: the provider is inserted at top priority only
         * if no provider with that name is registered yet.
         */
        private void insertProvider() {
            if (Security.getProvider("AvAndroidProvider") == null) {
                Security.insertProviderAt(new AvProvider(), 1);
            }
        }
    }
}
