// Stand-in for the native provider: owner of one native reference (sk_X509_new), held by NativeCrypto.
package by.peltelin.crypto.conscrypt;

public class OpenSSLCertStack {

    private final long nativeRef = NativeCrypto.sk_X509_new();

    public long getNativeRef() {
        return nativeRef;
    }

    public void dummyTouch() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NativeCrypto.sk_X509_free(nativeRef);
        } finally {
            super.finalize();
        }
    }
}
