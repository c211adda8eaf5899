/*
 * Shared base for hardware token key stores. ProvType maps numeric ids and names to an
 * implementation class. getInstance keeps one lazily created SmartCardKeyStore per ProvType in a
 * static cache. Each instance records at construction whether its device classes could be loaded:
 * the constructor calls the subclass load(), and a NoClassDefFoundError there marks the store
 * unsupported. checkSupport then reports this as an UnrecoverableKeyException, with the stored
 * error as its cause. Subclasses supply entry creation, certificate and key access, and alias and
 * serial listing.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.PersonalStoreIndex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract wrapper class that keeps logic for different HW types.
 */
abstract class AbstractTokenKeyStore {

    /**
     * Type of the key store, which store is created for
     */
    enum ProvType {
        /**
         * BIGN/BIGN1 share id 1 and HSM/HSM1 share id 2, so valueOf(1) and valueOf(2) always
         * return the first declared constant, BIGN or HSM. AVKEY and UNKNOWN have no
         * implementation class.
         */
        UNKNOWN(-1, "Unknown", null), BASE(0, "AvToken", SmartCardKeyStore.class), BIGN(1, "AvBign",
                SmartCardKeyStore.class), BIGN1(1, "bign_hw", SmartCardKeyStore.class), HSM(2, "AvHSM",
                        SmartCardKeyStore.class), HSM1(2, "hsm", SmartCardKeyStore.class), AVKEY(3, "PeltelinKey", null);

        private final int id;

        private final String name;

        private final Class<SmartCardKeyStore> implClass;

        private ProvType(int id, String name, Class<SmartCardKeyStore> cls) {
            this.id = id;
            this.name = name;
            implClass = cls;
        }

        public final int getId() {
            return id;
        }

        public final String getName() {
            return name;
        }

        public final Class<SmartCardKeyStore> getImplClass() {
            return implClass;
        }

        public final boolean isKnown() {
            return this != UNKNOWN;
        }

        public static ProvType valueOf(int id) {
            for (ProvType o : values()) {
                if (o.id == id)
                    return o;
            }
            return UNKNOWN;
        }

        /**
         * A null name matches nothing and yields UNKNOWN, since every constant's own name is
         * non-null.
         */
        public static ProvType valueOfName(String name) {
            for (ProvType o : values()) {
                if (o.name.equals(name))
                    return o;
            }
            return UNKNOWN;
        }

    }

    /**
     * The cache is keyed by constant, not by id, so BIGN and BIGN1 get separate cached instances;
     * it is only touched from the synchronized getInstance.
     */
    private static final Map<ProvType, SmartCardKeyStore> impls = new HashMap<ProvType, SmartCardKeyStore>();

    private Throwable cause;

    private ProvType provType;

    // this flag is initialized in the constructor
    private boolean supported;

    public AbstractTokenKeyStore() throws IOException {
        // Picks the first constant in declaration order whose implementation is SmartCardKeyStore,
        // which is BASE; UNKNOWN is skipped because its class is null.
        for (ProvType type : ProvType.values()) {
            if ( type.getImplClass() == SmartCardKeyStore.class) {
                provType = type;
                break;
            }
        }
        try {
            // load() runs inside this superclass constructor, before any subclass field
            // initializers. Only NoClassDefFoundError is caught, so an IOException propagates and
            // fails construction.
            load();
            supported = true;
        } catch (NoClassDefFoundError oe) {
            markNotSupported(oe);
        }
    }

    private void markNotSupported(Throwable cause) {
        supported = false;
        this.cause = cause;
    }

    public static synchronized SmartCardKeyStore getInstance(ProvType provType) throws IOException {
        if (!impls.containsKey(provType)) {
            Class<SmartCardKeyStore> implClass = provType.getImplClass();
            // AVKEY, whose class is null, and UNKNOWN are both rejected with an unchecked
            // ProviderException.
            if (!provType.isKnown() || implClass == null) {
                throw new ProviderException("unsupported keystore impl for internal prov type: " + provType);
            }

            try {
                // Class.newInstance needs an accessible no-argument constructor. Any exception it
                // throws is wrapped, and nothing is cached, so a later call retries.
                SmartCardKeyStore impl = implClass.newInstance();
                impls.put(provType, impl);
            } catch (Exception e) {
                throw new ProviderException("could not create token key store " + "instance", e);
            }
        }
        return impls.get(provType);
    }

    public static String[] getSupportedImplNames() throws IOException {
        List<String> result = new ArrayList<String>();
        for (ProvType type : ProvType.values()) {
            // Yields the five names that have an implementation class: AvToken, AvBign, bign_hw,
            // AvHSM and hsm.
            if (type.isKnown() && type.getImplClass() != null) {
                result.add(type.getName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public boolean isSupported() {
        return supported;
    }

    protected KeyEntry loadEntryFromFile(PersonalStoreIndex.StoreEntry e, CertificateFactory cf)
            throws FileNotFoundException, CertificateException, IOException {
        // The stream is closed in finally even when parsing fails. An unrecognised provider type
        // name becomes ProvType.UNKNOWN.
        FileInputStream fis = new FileInputStream(e.getCertFile());
        try {
            X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);

            // create entry object, init information from entry
            return new KeyEntry(cert, e.getLabel(), ProvType.valueOfName(e.getProviderType()), e.getDeviceSerial());
        } finally {
            fis.close();
        }
    }

    public ProvType getProvType () {
        return provType;
    }

    public void checkSupport() throws UnrecoverableKeyException {
        if (!supported) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(
                    "Device type associated " + "with selected certificate is not installed or not "
                            + "configured properly");
            uke.initCause(cause);
            throw uke;
        }
    }

    /**
     * Subclasses signal that their device classes are absent by letting NoClassDefFoundError
     * escape; the constructor turns this into the unsupported state.
     */
    public abstract void load() throws IOException, NoClassDefFoundError;

    public abstract KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry e, CertificateFactory cf)
            throws IOException, CertificateException;

    public abstract X509Certificate getCertificate(KeyEntry entry, CertificateFactory cf)
            throws CertificateException, IOException;

    public abstract void setCertificate(KeyEntry aliasEntry, X509Certificate certificate)
            throws IOException, CertificateEncodingException;

    public abstract PrivateKey getKey(KeyEntry entry, final char[] password) throws UnrecoverableKeyException;

    public abstract PublicKey getPublicKey(KeyEntry entry, final char[] password) throws UnrecoverableKeyException;

    public abstract Enumeration<String> enumerateAliases(String type) throws IOException;

    public abstract Collection<String> listDeviceSerials();

}
