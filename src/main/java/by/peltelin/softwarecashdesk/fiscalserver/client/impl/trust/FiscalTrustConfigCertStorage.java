/*
 * Adapts a FiscalTrustConfig into a CertStorage. Each call fetches the config's client root,
 * certificate and CRL stores anew and wraps them in a NotCloseableCertVerificationResources.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;

public class FiscalTrustConfigCertStorage implements CertStorage {

    private FiscalTrustConfig fiscalTrustConfig;

    public FiscalTrustConfigCertStorage(FiscalTrustConfig fiscalTrustConfig) {
        this.fiscalTrustConfig = fiscalTrustConfig;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        return new NotCloseableCertVerificationResources(fiscalTrustConfig.getClientRootStore(),
                fiscalTrustConfig.getClientCertStore(),
                fiscalTrustConfig.getClientCrlStore());
    }
}
