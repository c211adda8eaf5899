// Stand-in for the native provider: a directory of CRL files, cached and reread by a timer every refresh interval.
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class X509CRLDirEntry {

    private final File dir;
    private final Timer timer;
    private volatile List<X509CRLEntry> entries;

    /** With create set, a missing directory is made. */
    public X509CRLDirEntry(File dir, boolean create, long refreshTime) throws IOException, CertificateException, CRLException {
        this.dir = dir;
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        entries = read();
        timer = new Timer("crl-dir " + dir.getName(), true);
        // In this stub the directory is reread on a daemon timer every refreshTime milliseconds,
        // starting one interval after construction.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    entries = read();
                } catch (Exception e) {
                    // keep the last good reading
                }
            }
        }, refreshTime, refreshTime);
    }

    private List<X509CRLEntry> read() throws CertificateException, IOException {
        List<X509CRLEntry> result = new ArrayList<X509CRLEntry>();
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
                for (CRL crl : cf.generateCRLs(in)) {
                    result.add(new X509CRLEntry(f, (X509CRL) crl));
                }
            } catch (CRLException e) {
                // not a CRL file
            }
        }
        return result;
    }

    public Collection<X509CRL> getCRLs(CRLSelector selector) throws IOException, CertificateException, CRLException {
        List<X509CRL> result = new ArrayList<X509CRL>();
        for (X509CRLEntry e : entries) {
            if (selector == null || selector.match(e.getCRL())) {
                result.add(e.getCRL());
            }
        }
        return result;
    }

    /** The stored CRL of the same issuer, or null. */
    public X509CRLEntry findEntry(X509CRL crl) {
        for (X509CRLEntry e : entries) {
            if (e.getCRL().getIssuerX500Principal().equals(crl.getIssuerX500Principal())) {
                return e;
            }
        }
        return null;
    }

    public synchronized void updateCRL(X509CRL crl, String fileName) throws IOException, CRLException, CertificateException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(crl.getEncoded());
        }
        entries = read();
    }

    public void stopThread() {
        timer.cancel();
    }
}
