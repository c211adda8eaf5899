package by.peltelin.crypto.conscrypt;

import java.security.cert.CertStoreException;
import java.security.cert.X509CRL;

/**
 * The import side of a certificate store: finds the stored CRL a new one replaces and stores it.
 */
public interface CertStoreImport {

    boolean importCRL(CertStoreEntryHandle<X509CRL> crl) throws CertStoreException;

    CertStoreEntryHandle<X509CRL> findOldCRL(X509CRL newItem) throws CertStoreException;

    CertStoreEntryHandle<X509CRL> createCRLHandle(X509CRL newCrl) throws CertStoreException;
}
