package by.peltelin.fiscal.cheque.rest.request;

/**
 * A signature in Base64, with its type and, where the signer sends it, its certificate (Base64).
 */
public class Signature {

    private SignatureType type;
    private String value;
    private String certificate;

    public SignatureType getType() {
        return type;
    }

    public void setType(SignatureType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
