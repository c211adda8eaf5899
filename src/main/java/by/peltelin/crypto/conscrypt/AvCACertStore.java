/*
 * Supplies CA certificates and CRLs to the Java CertStore API from one of two backends, chosen
 * once from the native loader's platform check. On Windows, native methods from the AvUniversalJNI
 * library read from and import into the system store. Elsewhere, X509CertDirEntry and
 * X509CRLDirEntry read files under the user's .avpki/CA directory. When given
 * AvCaCertStoreImportParams, the constructor installs a CertStoreImport callback whose handles
 * match the chosen backend. Lookups fetch candidates from the backend and return a fresh set
 * filtered by the selector.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.ByteArrayUtil;
import by.peltelin.crypto.conscrypt.util.NativeLibraryLoader;
import by.peltelin.crypto.conscrypt.x509.X509CRLDirEntry;
import by.peltelin.crypto.conscrypt.x509.X509CRLEntry;
import by.peltelin.crypto.conscrypt.x509.X509CertDirEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AvCACertStore extends CertStoreSpi {

    private X509CertDirEntry certsDir;

    private X509CRLDirEntry crlsDir;

    private CertificateFactory cf;

    private final boolean win;

    public AvCACertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);

        // Refresh interval in milliseconds, set in turn from the default, then the params, then
        // the system property, each later source overriding the earlier one. Only the directory
        // backend uses it.
        long crlRefreshTime = getDefaultRefreshTime();
        if (params instanceof AvCaCertStoreParams) {
            AvCaCertStoreParams avParams = (AvCaCertStoreParams) params;
            crlRefreshTime = avParams.getCrlRefreshTime();
        }

        // alternative way to set up refresh interval when dir is used
        try {
            String timeInMinStr = System.getProperty("by.peltelin.crypto.provider.certstore.crlupdateinterval");
            // The property is in minutes: for example, 5 gives 5 * 60 * 1000 = 300000 ms. If it is
            // unset, parseInt(null) throws NumberFormatException, and the earlier value stays.
            crlRefreshTime = Integer.parseInt(timeInMinStr) * 60 * 1000;
        } catch (Exception ie) {
        }

        AvCaCertStoreImportParams importHandler = null;
        if (params instanceof AvCaCertStoreImportParams) {
            importHandler = (AvCaCertStoreImportParams) params;
        }
        // Checked failures are rethrown as unchecked ProviderException, since this SPI constructor
        // may only declare InvalidAlgorithmParameterException.
        try {
            NativeLibraryLoader loader = NativeLibraryLoader.getInstance("conscrypt");
            // win is assigned once here and selects the backend for every later lookup; on
            // Windows, certsDir and crlsDir stay null.
            win = loader.isWin();
            if (win) {
                loadWindows(importHandler, loader);
            } else {
                loadDirectory(importHandler, crlRefreshTime);
            }
        } catch (IOException e) {
            throw new ProviderException(e.getMessage(), e);
        } catch (CertificateException e) {
            throw new ProviderException(e.getMessage(), e);
        } catch (CRLException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    private void loadWindows(AvCaCertStoreImportParams importHandler, NativeLibraryLoader loader)
            throws IOException {
        // Must be loaded before any native method of this class is called, including those behind
        // the engine lookups and importMSCRL.
        loader.loadLibrary("AvUniversalJNI");
        if (importHandler != null) {
            importHandler.setImpl(new CertStoreImport() {

                @Override
                public boolean importCRL(CertStoreEntryHandle<X509CRL> crl) throws CertStoreException {
                    try {
                        // Hands the DER encoding to the native store and returns its boolean as
                        // the import result.
                        return importMSCRL(crl.get().getEncoded());
                    } catch (CRLException e) {
                        throw new CertStoreException(e.getMessage(), e);
                    }
                }

                @Override
                public CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL newItem) throws CertStoreException {
                    X509CRLSelector selector = new X509CRLSelector();
                    selector.addIssuer(newItem.getIssuerX500Principal());
                    // Takes the first X509CRL from the same issuer. The lookup returns a HashSet,
                    // so with several matches the one returned is not fixed. Null means there is
                    // no earlier CRL.
                    for (CRL old : engineGetCRLs(selector)) {
                        if (!(old instanceof X509CRL)) {
                            continue;
                        }
                        return createCRLHandle((X509CRL) old);
                    }

                    return null;
                }

                @Override
                public WindowsCertStoreItemHolder createCRLHandle(X509CRL old) {
                    return new WindowsCertStoreItemHolder(old);
                }
            });
        }
    }

    private long getDefaultRefreshTime() {
        // 1200 * 1000 = 1,200,000 ms, that is 20 minutes.
        return 1200L * 1000L;
    }

    static File getAvPKIDir(String dir) {
        // For example, dir CA/certs resolves to <user.home>/.avpki/CA/certs.
        String home = System.getProperty("user.home");
        final File ca = new File(home, ".avpki");
        return new File(ca, dir);
    }

    private void loadDirectory(AvCaCertStoreImportParams importHandler, long crlRefreshTime)
            throws CertificateException, CRLException, IOException {
        certsDir = new X509CertDirEntry(getAvPKIDir("CA/certs"), false);
        // Only the CRL directory gets the refresh interval; the certificate directory is built
        // with false and no interval.
        crlsDir = new X509CRLDirEntry(getAvPKIDir("CA/crls"), true, crlRefreshTime);

        if (importHandler != null) {
            importHandler.setImpl(new CertStoreImport() {
                @Override
                public boolean importCRL(CertStoreEntryHandle<X509CRL> crl) throws CertStoreException {
                    try {
                        // Because of the cast, handles passed here must come from findOldCRL or
                        // createCRLHandle below; any other handle fails and is reported as a
                        // CertStoreException. The CRL is written under the handle's file name.
                        crlsDir.updateCRL(crl.get(), ((FileCertStoreEntryHandle) crl).fileName);
                        return true;
                    } catch (Exception e) {
                        throw new CertStoreException(e.getMessage(), e);
                    }
                }

                @Override
                public CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL newItem) throws CertStoreException {
                    try {
                        X509CRLEntry entry = crlsDir.findEntry(newItem);
                        if (entry != null) {
                            // The handle reuses the existing entry's file name, so a later
                            // importCRL targets that same file.
                            return new FileCertStoreEntryHandle(entry.getCRL(), entry.getFile().getName());
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        throw new CertStoreException(e.getMessage(), e);
                    }
                }

                @Override
                public CertStoreEntryHandle<X509CRL> createCRLHandle(X509CRL newCrl) throws CertStoreException {
                    try {
                        // New CRL files are named after the issuer: the hex form of the SHA-1
                        // digest of the issuer's DER-encoded name, plus .crl. So all CRLs from one
                        // issuer map to one name.
                        byte[] encoded = newCrl.getIssuerX500Principal().getEncoded();
                        MessageDigest md = MessageDigest.getInstance("SHA1");
                        String hex = ByteArrayUtil.toHexString(md.digest(encoded));
                        return new FileCertStoreEntryHandle(newCrl, hex + ".crl");
                    } catch (Exception e) {
                        throw new CertStoreException(e.getMessage(), e);
                    }
                }
            });
        }
    }

    private void generateCertificate(byte[] data, Collection<Certificate> certCollection) {
        try {
            if (cf == null) {
                cf = CertificateFactory.getInstance("X.509");
            }
            Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(data));

            certCollection.addAll(certs);

        } catch (CertificateException e) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }
    }

    private void generateCRL(byte[] data, Collection<CRL> crlCollection) {
        try {
            if (cf == null) {
                cf = CertificateFactory.getInstance("X.509");
            }
            Collection<? extends CRL> crls = cf.generateCRLs(new ByteArrayInputStream(data));
            crlCollection.addAll(crls);
        } catch (CertificateException e) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector certSelector)
            throws CertStoreException {
        if (win) {
            // The native call fills the set with every certificate in the store. Non-matching ones
            // are then removed; a null selector keeps them all.
            Set<X509Certificate> result = new HashSet<X509Certificate>();
            loadMSCertificates (result);
            if (certSelector != null) {
                Iterator<X509Certificate> iterator = result.iterator();
                while (iterator.hasNext()) {
                    X509Certificate next = iterator.next();
                    boolean match = certSelector.match(next);
                    if (!match) {
                        iterator.remove ();
                    }
                }
            }
            return result;
        } else {
            Set<X509Certificate> result = new HashSet<X509Certificate>();
            try {
                // certsDir applies the selector. Its results are copied into a new set, and
                // checked errors are wrapped as the SPI requires.
                result.addAll (certsDir.getCertificates(certSelector));
            } catch (CertificateException e) {
                throw new CertStoreException(e.getMessage(), e);
            } catch (IOException e) {
                throw new CertStoreException(e.getMessage(), e);
            }
            return result;
        }
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector crlSelector) throws CertStoreException {
        if (win) {
            Set<X509CRL> result = new HashSet<X509CRL>();
            // Same scheme as for certificates: the native call loads all CRLs, then those the
            // selector rejects are removed.
            loadMSCRLs(result);
            if (crlSelector != null) {
                Iterator<X509CRL> iterator = result.iterator();
                while (iterator.hasNext()) {
                    X509CRL next = iterator.next();
                    boolean match = crlSelector.match(next);
                    if (!match) {
                        iterator.remove ();
                    }
                }
            }
            return result;
        } else {
            Set<X509CRL> result = new HashSet<X509CRL>();
            try {
                // crlsDir applies the selector; IO, certificate and CRL errors all become
                // CertStoreException.
                result.addAll(crlsDir.getCRLs(crlSelector));
            } catch (IOException e) {
                throw new CertStoreException(e.getMessage(), e);
            } catch (CertificateException e) {
                throw new CertStoreException(e.getMessage(), e);
            } catch (CRLException e) {
                throw new CertStoreException(e.getMessage(), e);
            }
            return result;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // the CRL directory exists only when not running on Windows
            if (crlsDir != null) {
                crlsDir.stopThread();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * These native methods work only after loadWindows has loaded AvUniversalJNI, and they are
     * reached only when win is true.
     */
    private native void loadMSCertificates (Set<X509Certificate> result) throws CertStoreException;

    private native void loadMSCRLs(Set<X509CRL> result) throws CertStoreException;

    private native boolean importMSCRL (byte[] crlEncoded) throws CertStoreException;

    /**
     * Holds the CRL for the Windows import path; set replaces it, and no file name is involved.
     */
    private static final class WindowsCertStoreItemHolder implements CertStoreEntryHandle<X509CRL> {

        private X509CRL item;

        WindowsCertStoreItemHolder(X509CRL old) {
            item = old;
        }

        @Override
        public void set(X509CRL item) {
            this.item = item;
        }

        @Override
        public X509CRL get() {
            return item;
        }
    }

    /**
     * Handle for the file backend. fileName is fixed at creation and read by importCRL, while set
     * changes only the CRL.
     */
    private static final class FileCertStoreEntryHandle implements CertStoreEntryHandle<X509CRL> {
        private X509CRL item;
        private String fileName;

        public FileCertStoreEntryHandle(X509CRL item, String fileName) {
            this.item = item;
            this.fileName = fileName;
        }

        @Override
        public void set(X509CRL item) {
            this.item = item;
        }

        @Override
        public X509CRL get() {
            return item;
        }
    }

}
