// Stand-in for the native provider: owner of one native reference (sk_X509_new), held by NativeCrypto.
package by.peltelin.crypto.conscrypt;

public class OpenSSLCertStack extends NativeRefOwner {

    public OpenSSLCertStack() {
        super(NativeCrypto.sk_X509_new(), NativeCrypto::sk_X509_free);
    }
}
