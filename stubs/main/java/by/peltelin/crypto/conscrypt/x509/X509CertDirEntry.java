// Stand-in for the native provider: a directory of certificate files, read at each lookup.
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class X509CertDirEntry {

    private final File dir;

    /** With create set, a missing directory is made. */
    public X509CertDirEntry(File dir, boolean create) throws IOException {
        this.dir = dir;
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    /** Files that hold no certificate are skipped; a null selector takes all. */
    public Collection<X509Certificate> getCertificates(CertSelector selector) throws CertificateException, IOException {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            try (InputStream in = new FileInputStream(f)) {
                for (Certificate c : cf.generateCertificates(in)) {
                    if (selector == null || selector.match(c)) {
                        result.add((X509Certificate) c);
                    }
                }
            } catch (CertificateException e) {
                // not a certificate file
            }
        }
        return result;
    }
}
