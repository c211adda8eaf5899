package by.peltelin.crypto.conscrypt;

/**
 * A stored item of a certificate store, as an import reads and replaces it.
 */
public interface CertStoreEntryHandle<T> {

    T get();

    void set(T item);
}
