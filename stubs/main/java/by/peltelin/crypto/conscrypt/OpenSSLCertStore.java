// Stand-in for the native provider: owner of one native reference (X509_STORE_new), held by NativeCrypto.
package by.peltelin.crypto.conscrypt;

public class OpenSSLCertStore extends NativeRefOwner {

    public OpenSSLCertStore() {
        super(NativeCrypto.X509_STORE_new(), NativeCrypto::X509_STORE_free);
    }
}
