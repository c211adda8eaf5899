package by.peltelin.softwarecashdesk.fiscaltoken.time;

/**
 * The token's request to synchronize its clock: the document the token formed and its sign.
 */
public final class TimeSync {
    private final byte[] document;
    private final byte[] sign;

    public TimeSync(byte[] document, byte[] sign) {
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
