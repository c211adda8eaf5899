package by.peltelin.fiscal.hidapi.token.param;

/**
 * A time synchronization document and its sign, as the token makes it or the server answers it.
 */
public class TimeSyncData {
    private final byte[] document;
    private final byte[] sign;

    public TimeSyncData(byte[] document, byte[] sign) {
        this.document = document;
        this.sign = sign;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getSign() {
        return sign;
    }
}
