package by.peltelin.crypto.conscrypt;

import java.security.cert.X509Certificate;

/**
 * A personal key store entry: the certificate of a key kept on a device of the given type.
 */
class KeyEntry {

    private final X509Certificate certificate;
    private final String label;
    private final AbstractTokenKeyStore.ProvType provType;
    private final String deviceSerial;

    KeyEntry(X509Certificate certificate, String label, AbstractTokenKeyStore.ProvType provType, String deviceSerial) {
        this.certificate = certificate;
        this.label = label;
        this.provType = provType;
        this.deviceSerial = deviceSerial;
    }
}
