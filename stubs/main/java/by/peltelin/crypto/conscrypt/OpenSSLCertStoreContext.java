// Stand-in for the native provider: owner of one native reference (X509_STORE_CTX_new), held by NativeCrypto.
package by.peltelin.crypto.conscrypt;

public class OpenSSLCertStoreContext extends NativeRefOwner {

    public OpenSSLCertStoreContext() {
        super(NativeCrypto.X509_STORE_CTX_new(), NativeCrypto::X509_STORE_CTX_free);
    }
}
