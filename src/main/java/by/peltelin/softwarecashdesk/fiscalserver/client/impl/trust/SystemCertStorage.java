/*
 * Builds verification resources from the system CA store plus, when asked, every CRL in the CRL
 * storage. Root certificates are read from AndroidCAStore and kept in a static list that all
 * instances share. The first load with a context registers one static receiver, which clears that
 * list on key chain or trust store changes so the next call reads the store again. Intermediate
 * certificates are never supplied.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Provides root certificates from the Android CA store and, if requested, CRLs
 */
public class SystemCertStorage implements CertStorage {

    /**
     * Null means the list is not loaded yet or was cleared by the receiver; getRootCertList fills
     * it again.
     */
    private static List<X509Certificate> rootCerts;
    /**
     * Registered at most once, because it is set before registering and never cleared.
     */
    private static BroadcastReceiver trustStoreChangedReceiver;

    private Context context;
    private CrlStorageFacility crlStorage;
    private boolean needCrls;

    public SystemCertStorage(Context context, CrlStorageFacility crlStorage) {
        this(context, crlStorage, true);
    }

    public SystemCertStorage(Context context, CrlStorageFacility crlStorage, boolean needCrls) {
        this.context = context;
        this.crlStorage = crlStorage;
        this.needCrls = needCrls;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        List<X509Certificate> rootCerts = getRootCertList();
        List<X509Certificate> intermediateCerts = getIntermediateCertList();
        List<X509CRL> crls;
        if (needCrls) {
            crls = getCrlList();
        } else {
            // Null rather than empty, so the resources carry no CRL list at all when CRLs are
            // turned off.
            crls = null;
        }
        return new NotCloseableCertVerificationResources(rootCerts, intermediateCerts, crls);
    }

    private List<X509Certificate> getRootCertList() throws CertReadException {
        if (rootCerts == null) {
            try {
                rootCerts = readCertsFromKeyStore();

                // Runs after every reload but registers only while no receiver exists.
                listenToTrustStoreChanges();
            } catch (NoSuchAlgorithmException | CertificateException e) {
                // Builds the message from the exception class name and its own message, for
                // example "java.security.cert.CertificateException: bad encoding".
                String message = e.getClass().getCanonicalName();
                if (message != null && !message.isEmpty()) {
                    message += ": " + e.getMessage();
                } else {
                    message += " error";
                }

                throw new CertReadException(message);
            }
        }

        return rootCerts;
    }

    private List<X509Certificate> getIntermediateCertList() {
        return new ArrayList<>();
    }

    private List<X509CRL> getCrlList() {
        return new ArrayList<>(this.crlStorage.getAll());
    }

    private static List<X509Certificate> readCertsFromKeyStore() throws NoSuchAlgorithmException, CertificateException {
        List<X509Certificate> certs = new ArrayList<>();

        // Loading with a null parameter opens the store without a password. A missing store type
        // or an IOException while reading yields an empty list instead of an exception.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");

            try {
                keyStore.load(null);

                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null) {
                        // A certificate that is not already an OpenSSLX509CertificateHolder is
                        // wrapped in one, so every root in the list has that type.
                        if (cert instanceof OpenSSLX509CertificateHolder) {
                            certs.add(cert);
                        } else {
                            certs.add(new OpenSSLX509CertificateHolder(cert));
                        }
                    }
                }
            } catch (IOException e) {
            }
        } catch (KeyStoreException e) {
        }

        return certs;
    }

    private void listenToTrustStoreChanges() {
        // Without a context no receiver is registered here, so the cached roots are cleared only
        // if some instance did register one.
        if (context != null && trustStoreChangedReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intentFilter.addAction("android.security.action.KEYCHAIN_CHANGED");
                intentFilter.addAction("android.security.action.KEY_ACCESS_CHANGED");
                intentFilter.addAction("android.security.action.TRUST_STORE_CHANGED");
            } else {
                intentFilter.addAction("android.security.STORAGE_CHANGED");
            }

            trustStoreChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean shouldReloadTrustedCertificates = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (intent.getAction().equals("android.security.action.KEYCHAIN_CHANGED") ||
                                intent.getAction().equals("android.security.action.TRUST_STORE_CHANGED")) {

                            shouldReloadTrustedCertificates = true;
                        } else if (intent.getAction().equals("android.security.action.KEY_ACCESS_CHANGED")) {
                            // A key access change triggers a reload only when the extra reports
                            // that the key is not accessible; a missing extra counts as false and
                            // also triggers a reload.
                            shouldReloadTrustedCertificates = !intent.getBooleanExtra("android.security.extra.KEY_ACCESSIBLE", false);
                        }
                    } else {
                        shouldReloadTrustedCertificates = "android.security.STORAGE_CHANGED".equals(intent.getAction());
                    }

                    if (shouldReloadTrustedCertificates) {
                        // Clearing the static list makes the next getRootCertList call on any
                        // instance read the key store again.
                        rootCerts = null;
                    }
                }
            };

            context.getApplicationContext().registerReceiver(trustStoreChangedReceiver, intentFilter);
        }
    }
}
