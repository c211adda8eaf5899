package by.peltelin.softwarecashdesk.event;

/**
 * An event together with the token's signature over it.
 */
public class SignedEvent extends DeviceEvent {
    private final Signature signature;

    public SignedEvent(DeviceEvent event, Signature signature) {
        super(event.getCode(), event.getParameter(), event.getDate(), event.getCashRegisterId(),
                event.getTokenSerial(), event.getAttachment());
        this.signature = signature;
    }

    public Signature getSignature() {
        return signature;
    }

    /**
     * Signature type as the server names it; value and signer certificate in Base64.
     */
    public static class Signature {
        private final String type;
        private final String value;
        private final String certificate;

        public Signature(String type, String value, String certificate) {
            this.type = type;
            this.value = value;
            this.certificate = certificate;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getCertificate() {
            return certificate;
        }
    }
}
