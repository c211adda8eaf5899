package by.peltelin.crypto.conscrypt;

/**
 * Parameters of an AvCACertStore opened for import; the store attaches its import implementation.
 */
public class AvCaCertStoreImportParams extends AvCaCertStoreParams {

    private CertStoreImport impl;

    public AvCaCertStoreImportParams(long crlRefreshTime) {
        super(crlRefreshTime);
    }

    void setImpl(CertStoreImport impl) {
        this.impl = impl;
    }
}
