// Stand-in for the native provider: the smart-card key store, without card middleware (unsupported on load).
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public class SmartCardKeyStore extends AbstractTokenKeyStore {

    public SmartCardKeyStore() throws IOException {
    }

    /**
     * load always throws in this stub, so no card is ever opened; the other methods likewise fail
     * or report no aliases and no devices, whatever is attached.
     */
    @Override
    public void load() throws NoClassDefFoundError {
        throw new NoClassDefFoundError("no smart card middleware");
    }

    @Override
    public KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry e, CertificateFactory cf)
            throws IOException, CertificateException {
        return loadEntryFromFile(e, cf);
    }

    @Override
    public X509Certificate getCertificate(KeyEntry entry, CertificateFactory cf) throws CertificateException {
        throw new CertificateException("no smart card");
    }

    @Override
    public void setCertificate(KeyEntry aliasEntry, X509Certificate certificate) throws IOException {
        throw new IOException("no smart card");
    }

    @Override
    public PrivateKey getKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException {
        checkSupport();
        throw new UnrecoverableKeyException("no smart card");
    }

    @Override
    public PublicKey getPublicKey(KeyEntry entry, char[] password) throws UnrecoverableKeyException {
        checkSupport();
        throw new UnrecoverableKeyException("no smart card");
    }

    @Override
    public Enumeration<String> enumerateAliases(String type) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Collection<String> listDeviceSerials() {
        return Collections.emptyList();
    }
}
