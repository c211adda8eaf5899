package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Caches CRLs by prepared key in front of CrlStorage. The map is read under the read lock and
 * changed under the write lock.
 */
public class ReadWriteLockCachedCrlStorage implements CrlStorageFacility {

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final CrlStorage crlStorage;
    private final Map<CrlKey, X509CRL> cachedCrls = new HashMap<>();

    public ReadWriteLockCachedCrlStorage(CrlStorage crlStorage) {
        this.crlStorage = crlStorage;
    }

    private volatile boolean isFirstRead = true;

    @Override
    public X509CRL put(CrlKey key, byte[] crl) throws IOException, CRLException, X509CRLParsingException {
        // Normalised the same way the storage saves it, so cache lookups match saved entries.
        CrlKey preparedKey = crlStorage.prepareKeyForSave(key);

        readWriteLock.readLock().lock();
        X509CRL cachedCrl;
        try {
            cachedCrl = cachedCrls.get(preparedKey);
        } finally {
            readWriteLock.readLock().unlock();
        }

        // Identical bytes mean storage is not written and the cached instance is returned as is.
        if (cachedCrl != null && Arrays.equals(cachedCrl.getEncoded(), crl)) {
            return cachedCrl;
        }

        X509CRL savedCrl = crlStorage.put(key, crl);

        readWriteLock.writeLock().lock();
        try {
            addToCache(preparedKey, savedCrl);
        } finally {
            readWriteLock.writeLock().unlock();
        }

        return savedCrl;
    }

    @Override
    public List<X509CRL> getAll() {
        // The whole storage is copied into the cache once, on the first call; the flag is checked
        // again under the write lock, so overlapping first calls load it once. Later calls read
        // only the cache.
        if (isFirstRead) {
            readWriteLock.writeLock().lock();
            try {
                if (isFirstRead) {
                    Map<CrlKey, X509CRL> crlsWithKeysFromStorage = crlStorage.getAllKeyCrlPairs();
                    addToCache(crlsWithKeysFromStorage);
                    isFirstRead = false;
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        readWriteLock.readLock().lock();
        try {
            // A copy, so callers can iterate without holding the lock.
            return new ArrayList<>(cachedCrls.values());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    private void addToCache(Map<CrlKey, X509CRL> crls) {
        for (Map.Entry<CrlKey, X509CRL> entry : crls.entrySet()) {
            addToCache(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A replaced CRL is not closed: it may have been handed out by put or getAll and still be in
     * use by a verification. It is freed once nothing refers to it.
     */
    private void addToCache(CrlKey key, X509CRL crl) {
        cachedCrls.put(key, crl);
    }

}
