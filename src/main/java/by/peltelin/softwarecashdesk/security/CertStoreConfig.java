/*
 * Captures the client certificate material from a fiscal trust configuration for later certificate
 * checks, keeping the client root list only when the trust mode uses client roots.
 */
package by.peltelin.softwarecashdesk.security;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertStoreConfig {
    private final List<X509Certificate> clientRootStore;
    private final List<X509Certificate> clientCertStore;
    private final List<X509CRL> clientCrlStore;

    public CertStoreConfig(FiscalTrustConfig fiscalTrustConfig) {

        // Only clientRootMode and clientAndSystemRootMode keep the configured client roots; any
        // other mode leaves getClientRootStore returning null, so callers must handle null.
        switch (fiscalTrustConfig.getTrustMode()) {
            case clientRootMode:
            case clientAndSystemRootMode:
                this.clientRootStore = fiscalTrustConfig.getClientRootStore();
                break;
            default:
                this.clientRootStore = null;
                break;
        }

        // Certificates and CRLs are taken whatever the trust mode.
        this.clientCertStore = fiscalTrustConfig.getClientCertStore();
        this.clientCrlStore = fiscalTrustConfig.getClientCrlStore();
    }

    public List<X509Certificate> getClientRootStore() {
        return clientRootStore;
    }

    public List<X509Certificate> getClientCertStore() {
        return clientCertStore;
    }

    public List<X509CRL> getClientCrlStore() {
        return clientCrlStore;
    }
}
