// Stand-in for the native provider: one CRL file of a CRL directory.
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.security.cert.X509CRL;

public class X509CRLEntry {

    private final File file;
    private final X509CRL crl;

    public X509CRLEntry(File file, X509CRL crl) {
        this.file = file;
        this.crl = crl;
    }

    public File getFile() {
        return file;
    }

    public X509CRL getCRL() {
        return crl;
    }
}
