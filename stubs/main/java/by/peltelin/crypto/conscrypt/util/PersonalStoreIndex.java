// Stand-in for the native provider: an entry of the personal key store index (a certificate file on a device).
package by.peltelin.crypto.conscrypt.util;

import java.io.File;

public class PersonalStoreIndex {

    public static class StoreEntry {
        private final File certFile;
        private final String label;
        private final String providerType;
        private final String deviceSerial;

        public StoreEntry(File certFile, String label, String providerType, String deviceSerial) {
            this.certFile = certFile;
            this.label = label;
            this.providerType = providerType;
            this.deviceSerial = deviceSerial;
        }

        public File getCertFile() {
            return certFile;
        }

        public String getLabel() {
            return label;
        }

        public String getProviderType() {
            return providerType;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }
    }
}
