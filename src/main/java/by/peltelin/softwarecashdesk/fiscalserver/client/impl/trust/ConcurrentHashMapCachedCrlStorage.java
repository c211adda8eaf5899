package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache in front of a CrlStorage, keyed by the storage's hashed key form.
 */
public class ConcurrentHashMapCachedCrlStorage implements CrlStorageFacility {

    private final Map<CrlKey, X509CRL> cachedCrls;
    private boolean isFirstRead;
    private final CrlStorage crlStorage;

    public ConcurrentHashMapCachedCrlStorage(CrlStorage crlStorage) {
        this.cachedCrls = new ConcurrentHashMap<>();
        this.isFirstRead = true;
        this.crlStorage = crlStorage;
    }

    @Override
    public X509CRL put(CrlKey key, byte[] crl) throws IOException, CRLException, X509CRLParsingException {
        // The key is normalised through the storage so entries from put match the keys recovered
        // from file names.
        CrlKey preparedKey = crlStorage.prepareKeyForSave(key);
        X509CRL cachedCrl = this.cachedCrls.get(preparedKey);
        // The same bytes under the same key return the cached object without rewriting the file.
        if (cachedCrl != null && Arrays.equals(cachedCrl.getEncoded(), crl)) {
            return cachedCrl;
        }
        X509CRL savedCrl = crlStorage.put(key, crl);
        addToCache(preparedKey, savedCrl);
        cachedCrls.put(preparedKey, savedCrl);
        return savedCrl;
    }

    @Override
    public synchronized List<X509CRL> getAll() {
        // The directory is read only on the first getAll, once even when calls overlap. After
        // that, reads come from the cache, which put keeps current.
        if (isFirstRead) {
            Map<CrlKey, X509CRL> crlsWithKeysFromStorage = crlStorage.getAllKeyCrlPairs();
            addToCache(crlsWithKeysFromStorage);
            isFirstRead = false;
        }
        // A copy, so callers never see later changes to the cache.
        return new ArrayList<>(this.cachedCrls.values());
    }

    private void addToCache(Map<CrlKey, X509CRL> crls) {
        for (Map.Entry<CrlKey, X509CRL> entry : crls.entrySet()) {
            addToCache(entry.getKey(), entry.getValue());
        }
    }

    private void addToCache(CrlKey key, X509CRL crl) {
        // A replaced CRL is not closed: it may have been handed out by put or getAll and still be
        // in use by a verification. It is freed once nothing refers to it.
        this.cachedCrls.put(key, crl);
    }
}
