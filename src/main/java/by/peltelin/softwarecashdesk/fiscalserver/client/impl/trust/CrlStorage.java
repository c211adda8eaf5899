/*
 * Keeps CRLs as files in one directory, one file per key, and parses them into X509CRL objects of
 * a configurable implementation type. put parses the given bytes first, then writes them under a
 * name derived from the key. getAllKeyCrlPairs lists files ending in ".c0", parses each one and
 * rebuilds its key from the file name. prepareKeyForSave turns keys into Sha1CrlKey values, so a
 * key read back from disk maps to the same file it was saved under.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;
import by.peltelin.softwarecashdesk.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CrlStorage implements CrlStorageFacility {

    private static final String CRL_FILE_EXTENSION = ".c0";

    private final File crlDir;
    private CrlType crlType;

    /**
     * Defaults to the OPENSSL_X509_CRL type.
     */
    public CrlStorage(File crlDir) {
        this(crlDir, CrlType.OPENSSL_X509_CRL);
    }

    public CrlStorage(File crlDir, CrlType crlType) {
        this.crlDir = crlDir;
        this.crlType = crlType;
    }


    /**
     * Parsing comes before writing, so bytes that do not parse as a CRL never reach the directory;
     * an existing file with the same name is overwritten.
     */
    @Override
    public X509CRL put(CrlKey key, byte[] crl) throws IOException, CRLException {
        X509CRL x509Crl = createX509CRL(crl);
        try {
            String fileName = prepareFilename(key);
            saveCrl(crl, fileName);
        } catch (IOException e) {
            // The caller never receives the parsed CRL when writing fails, so an OpenSSL one is
            // closed here before the exception is rethrown.
            if (x509Crl instanceof OpenSSLX509CRL) {
                try {
                    ((OpenSSLX509CRL) x509Crl).close();
                } catch (Exception ignore) {
                }
            }
            throw e;
        }
        return x509Crl;
    }

    private X509CRL getX509CRL(String fileName) {
        File f = new File(crlDir, fileName);
        if (!f.exists()) {
            return null;
        }
        return createX509CRL(f);
    }

    @Override
    public List<X509CRL> getAll() {
        return new ArrayList<>(getAllKeyCrlPairs().values());
    }

    private File[] getCrlFiles() {
        // listFiles returns null when the directory does not exist or cannot be read;
        // getAllKeyCrlPairs treats that as no CRLs.
        return crlDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(CRL_FILE_EXTENSION);
            }
        });
    }

    public enum CrlType {
        OPENSSL_X509_CRL, OPENSSL_CRL_HOLDER, X509_CRL
    }

    private void saveCrl(byte[] crl, String fileName) throws IOException {
        File f = new File(crlDir, fileName);
        try (FileOutputStream outputStream = new FileOutputStream(f)) {
            outputStream.write(crl);
        }
    }

    private String prepareFilename(CrlKey key) {
        // A plain key is replaced by the hex SHA-1 of its UTF-8 value, so the file name is that
        // hex string plus ".c0"; a Sha1CrlKey keeps its value unchanged.
        return prepareKeyForSave(key).getValue() + CRL_FILE_EXTENSION;
    }

    private static String calcSHA1(String text) {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] sha1hash = md.digest();
            return Hex.bytesToHexString(sha1hash);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e){
        }
        return "_unknown";
    }

    public CrlKey prepareKeyForSave(CrlKey key) {
        // Keys that are already Sha1CrlKey are returned as is, so hashing is never applied twice
        // and names read from disk stay stable.
        if (key instanceof Sha1CrlKey) {
            return key;
        } else {
            return new Sha1CrlKey(calcSHA1(key.getValue()));
        }
    }

    /**
     * Equality and hash use only the string, so a key rebuilt from a file name matches the one
     * used when saving and can serve as a map key.
     */
    private final class Sha1CrlKey implements CrlKey {

        private final String key;

        public Sha1CrlKey(String key) {
            this.key = key;
        }

        @Override
        public String getValue() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Sha1CrlKey)) return false;
            Sha1CrlKey that = (Sha1CrlKey) o;
            return Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(key);
        }
    }

    public Map<CrlKey, X509CRL> getAllKeyCrlPairs() {
        File[] crlFiles = getCrlFiles();
        Map<CrlKey, X509CRL> crlMap = new HashMap<>();
        if (crlFiles != null) {
            for (File f : crlFiles) {
                String fileName = f.getName();
                X509CRL crl = getX509CRL(fileName);
                // Files that are missing, unreadable or unparsable come back as null and are left
                // out, rather than failing the whole read.
                if (crl != null) {
                    // Strips the three-character ".c0" ending, so a file named "abc.c0" gives the
                    // key "abc".
                    String keySha1 = fileName.substring(0, fileName.length() - CRL_FILE_EXTENSION.length());
                    crlMap.put(new Sha1CrlKey(keySha1), crl);
                }
            }
        }
        return crlMap;
    }

    private X509CRL createX509CRL(byte[] crl) throws X509CRLParsingException {
        try {
            // The default branch also covers OPENSSL_X509_CRL. Every parsing failure is rethrown
            // as X509CRLParsingException with the cause kept.
            switch (crlType) {
                case OPENSSL_CRL_HOLDER:
                    return new OpenSSLCRLHolder(crl);
                case X509_CRL: {
                    return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
                }
                case OPENSSL_X509_CRL:
                default:
                    return OpenSSLX509CRL.fromX509DerInputStream(new ByteArrayInputStream(crl));
            }
        } catch (CertificateException | CRLException | OpenSSLX509CertificateFactory.ParsingException e) {
            throw new X509CRLParsingException(e);
        }
    }

    private X509CRL createX509CRL(File crlFile) {
        // Unlike the byte variant, errors here, including I/O errors, produce null instead of an
        // exception. Try-with-resources closes the stream on every path.
        try (FileInputStream inputStream = new FileInputStream(crlFile)) {
            switch (crlType) {
                case OPENSSL_CRL_HOLDER:
                    // The holder type takes a byte array, so the whole file is read first; the
                    // other types parse directly from the stream.
                    return new OpenSSLCRLHolder(readBytes(inputStream));
                case X509_CRL: {
                    return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(inputStream);
                }
                case OPENSSL_X509_CRL:
                default:
                    return OpenSSLX509CRL.fromX509DerInputStream(inputStream);
            }
        } catch (CertificateException | CRLException | OpenSSLX509CertificateFactory.ParsingException | IOException e) {
            return null;
        }
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int length;
        // Reads 8192-byte chunks until read returns -1, so the file is read whole whatever its
        // size.
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }
}
