/*
 * Checks the cache that sits between callers and a CrlStorage kept in a fresh folder. A changed
 * CRL is written once per key, and identical bytes come back as the cached object. A fresh cache
 * loads the directory and skips files it cannot parse, and bytes that are not a CRL are refused.
 * Native CRL objects stay open after their key is replaced or the directory is first loaded. When
 * two first getAll calls overlap, the ReadWriteLock and ConcurrentHashMap variants each load the
 * directory only once.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.TestPki;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The CRL caches in front of the file storage: CachedCrlStorage as DefaultFiscalClientFactory joins
 * them, and its two siblings (with the JDK's CRL parser, or the native one where closing a CRL
 * matters).
 */
public class CachedCrlStorageTest {

    /**
     * TemporaryFolder gives every test method its own folder and deletes it afterwards, so files
     * written by one test never appear in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    /**
     * crl1 and crl2 come from the same issuer name and key pair and differ only in the last
     * argument to TestPki.crl, so one can replace the other under a single key.
     */
    private byte[] crl1;
    private byte[] crl2;

    @Before
    public void setUp() throws Exception {
        dir = folder.newFolder("avcrl");
        KeyPair keyPair = TestPki.keyPair();
        crl1 = TestPki.crl("CN=Test CA", keyPair, 1);
        crl2 = TestPki.crl("CN=Test CA", keyPair, 2);
    }

    /**
     * Each call builds a cache with empty memory over the same directory; that is how a test gets
     * a cache that has to read the disk.
     */
    private CachedCrlStorage newStorage() {
        return new CachedCrlStorage(new CrlStorage(dir, CrlStorage.CrlType.X509_CRL));
    }

    /**
     * Only the .c0 suffix is counted, so other.txt, written further down, never shows up in these
     * counts.
     */
    private File[] crlFiles() {
        return dir.listFiles((d, name) -> name.endsWith(".c0"));
    }

    @Test
    public void onlyChangedCrlsAreWrittenAndOneIsKeptPerKey() throws Exception {
        CachedCrlStorage storage = newStorage();
        CrlStorageFacility.SimpleCrlKey key = new CrlStorageFacility.SimpleCrlKey("6.crl");

        X509CRL first = storage.put(key, crl1);
        File[] files = crlFiles();
        assertEquals(1, files.length);
        assertEquals(43, files[0].getName().length());

        // the same bytes again come from the cache: nothing is written
        assertTrue(files[0].delete());
        // A separate SimpleCrlKey with the same label still hits the cache, so keys match by
        // value; because the file was deleted first, the count of zero below also proves that no
        // write happened.
        assertSame(first, storage.put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl1));
        assertEquals(0, crlFiles().length);

        // new bytes under the key replace the old CRL
        storage.put(key, crl2);
        storage.put(new CrlStorageFacility.SimpleCrlKey("8.crl"), crl1);
        // The delete left 0 files; the changed 6.crl and the new 8.crl add one write each, giving
        // 2.
        assertEquals(2, crlFiles().length);
        List<X509CRL> all = storage.getAll();
        assertEquals(2, all.size());
        int withCrl2 = 0;
        for (X509CRL crl : all) {
            if (java.util.Arrays.equals(crl2, crl.getEncoded())) withCrl2++;
        }
        // Two entries and exactly one carrying crl2 show that crl2 replaced crl1 under 6.crl
        // instead of being kept beside it.
        assertEquals(1, withCrl2);
    }

    @Test
    public void freshCacheLoadsTheDirectoryAndSkipsUnreadableFiles() throws Exception {
        newStorage().put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl1);
        // broken.c0 passes the suffix filter but cannot be parsed; other.txt holds a valid CRL
        // under a name the storage ignores.
        Files.write(new File(dir, "broken.c0").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "other.txt").toPath(), crl2);

        CachedCrlStorage storage = newStorage();
        List<X509CRL> all = storage.getAll();
        // One entry means broken.c0 was skipped without failing getAll and other.txt was not read.
        assertEquals(1, all.size());
        assertArrayEquals(crl1, all.get(0).getEncoded());

        // the key loaded from the file name matches the label's key: same bytes are not rewritten
        File saved = crlFiles()[0].getName().equals("broken.c0") ? crlFiles()[1] : crlFiles()[0];
        // The saved file is deleted first so that the exists check below shows whether put wrote
        // it again.
        assertTrue(saved.delete());
        assertSame(all.get(0), storage.put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl1));
        assertFalse(saved.exists());

        // bytes that are no CRL are refused and not saved
        try {
            storage.put(new CrlStorageFacility.SimpleCrlKey("7.crl"), new byte[]{0x30, 0x00});
            fail();
        } catch (X509CRLParsingException expected) {
        }
        // The count stays at 1 (only broken.c0 is left), so the refused bytes left no file behind.
        assertEquals(1, crlFiles().length);
    }

    @Test
    public void crlHandedOutByGetAllStaysOpenWhenItsKeyIsUpdated() throws Exception {
        // CrlStorage built without a type yields OpenSSLX509CRL objects, which is what the cast
        // below relies on; the test reads a nonzero getContext as still open.
        CachedCrlStorage storage = new CachedCrlStorage(new CrlStorage(dir));
        storage.put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl1);
        X509CRL inUse = storage.getAll().get(0);

        storage.put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl2);

        assertNotEquals(0, ((OpenSSLX509CRL) inUse).getContext());
    }

    @Test
    public void crlReturnedByPutStaysOpenAfterTheFirstGetAll() throws Exception {
        // Here the CRL comes from put before any getAll, so the first directory load must not
        // close an object that was already handed out.
        ConcurrentHashMapCachedCrlStorage storage = new ConcurrentHashMapCachedCrlStorage(new CrlStorage(dir));
        X509CRL put = storage.put(new CrlStorageFacility.SimpleCrlKey("6.crl"), crl1);

        storage.getAll();

        assertNotEquals(0, ((OpenSSLX509CRL) put).getContext());
    }

    @Test
    public void overlappingFirstGetAllsLoadTheDirectoryOnceWithReadWriteLock() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        getAllFromTwoThreads(new ReadWriteLockCachedCrlStorage(slowStorage(loads)));
        assertEquals(1, loads.get());
    }

    @Test
    public void overlappingFirstGetAllsLoadTheDirectoryOnceWithConcurrentHashMap() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        getAllFromTwoThreads(new ConcurrentHashMapCachedCrlStorage(slowStorage(loads)));
        assertEquals(1, loads.get());
    }

    /**
     * The subclass counts every getAllKeyCrlPairs call and holds each one for 300 ms, so the
     * second thread's getAll starts while the first load is still running.
     */
    private CrlStorage slowStorage(AtomicInteger loads) {
        return new CrlStorage(dir) {
            @Override
            public Map<CrlKey, X509CRL> getAllKeyCrlPairs() {
                loads.incrementAndGet();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt fails the test instead of quietly cutting the overlap short.
                    throw new AssertionError(e);
                }
                return super.getAllKeyCrlPairs();
            }
        };
    }

    /**
     * One getAll runs on a new thread and one on the caller; join makes sure both are done before
     * the load count is checked.
     */
    private static void getAllFromTwoThreads(CrlStorageFacility storage) throws Exception {
        Thread other = new Thread(storage::getAll);
        other.start();
        storage.getAll();
        other.join();
    }
}
