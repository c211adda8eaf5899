package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;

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

    private boolean isFirstRead = true;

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
        // The whole storage is copied into the cache once, on the first call. Later calls read
        // only the cache.
        if (isFirstRead) {
            Map<CrlKey, X509CRL> crlsWithKeysFromStorage = crlStorage.getAllKeyCrlPairs();

            readWriteLock.writeLock().lock();
            try {
                addToCache(crlsWithKeysFromStorage);
            } finally {
                readWriteLock.writeLock().unlock();
            }

            isFirstRead = false;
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
     * Replacing an entry closes the previous OpenSSLX509CRL. Callers must not keep using an
     * instance once a newer one for the same key is cached.
     */
    private void addToCache(CrlKey key, X509CRL crl) {
        X509CRL previousCrl = cachedCrls.put(key, crl);
        if (previousCrl != null && previousCrl instanceof OpenSSLX509CRL) {
            try {
                OpenSSLX509CRL openSSLX509CRL = (OpenSSLX509CRL) previousCrl;
                openSSLX509CRL.close();
            } catch (Exception e) {
            }
        }
    }

}
