// Stand-in for the native provider: owner of one native reference (X509_STORE_CTX_new), held by NativeCrypto.
package by.peltelin.crypto.conscrypt;

public class OpenSSLCertStoreContext {

    private final long nativeRef = NativeCrypto.X509_STORE_CTX_new();

    public long getNativeRef() {
        return nativeRef;
    }

    public void dummyTouch() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NativeCrypto.X509_STORE_CTX_free(nativeRef);
        } finally {
            super.finalize();
        }
    }
}
