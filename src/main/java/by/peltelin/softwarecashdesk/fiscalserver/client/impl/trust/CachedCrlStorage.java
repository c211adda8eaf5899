package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches CRLs by key in front of a CrlStorage. Public methods synchronize on this instance, which
 * guards the map and the first-read flag.
 */
public class CachedCrlStorage implements CrlStorageFacility {
    private final CrlStorage crlStorage;
    private final Map<CrlKey, CachedX509CRL> cachedCrls = new HashMap<>();
    private boolean isFirstRead = true; // при первом обращении данные подгружаются из хранилища

    public CachedCrlStorage(CrlStorage crlStorage) {
        this.crlStorage = crlStorage;
    }

    @Override
    public synchronized X509CRL put(CrlKey key, byte[] crl) throws IOException, CRLException {
        ensureCrlLoadedFromStorage();

        // The key is normalized first so the cache lookup and the save use the same key.
        key = crlStorage.prepareKeyForSave( key );   // до поиска в кэше
        CachedX509CRL cachedCrl = cachedCrls.get(key);
        // Identical bytes under the same key return the cached CRL without writing to storage.
        if( cachedCrl != null && cachedCrl.compare(crl) ) {
            return cachedCrl.getCrl();
        }

        X509CRL savedCrl = crlStorage.put(key, crl);
        addToCache( key, savedCrl );
        return savedCrl;
    }

    @Override
    public synchronized List<X509CRL> getAll() {
        ensureCrlLoadedFromStorage();
        // Each call returns a new list, ordered as the HashMap iterates.
        return getCrlListFromCache();
    }

    private void ensureCrlLoadedFromStorage() {
        if( isFirstRead ) {
            Map<CrlKey, X509CRL> crlsWithKeysFromStorage = crlStorage.getAllKeyCrlPairs();
            addToCache(crlsWithKeysFromStorage);
            // Cleared only after loading succeeds, so if getAllKeyCrlPairs throws, the next call
            // retries.
            isFirstRead = false;
        }
    }

    private void addToCache( Map<CrlKey, X509CRL> crls ) {
        for( Map.Entry<CrlKey, X509CRL> entry : crls.entrySet() ) {
            addToCache( entry.getKey(), entry.getValue() );
        }
    }

    private void addToCache( CrlKey key, X509CRL crl ) {
        // A replaced CRL is not closed: it may have been handed out by put or getAll and still be
        // in use by a verification. It is freed once nothing refers to it.
        cachedCrls.put(key, new CachedX509CRL(crl));
    }

    private List<X509CRL> getCrlListFromCache() {
        List<X509CRL> crlList = new ArrayList<>(cachedCrls.values().size());

        for( CachedX509CRL crl : cachedCrls.values() ) {
            crlList.add( crl.getCrl() );
        }

        return crlList;
    }
}
