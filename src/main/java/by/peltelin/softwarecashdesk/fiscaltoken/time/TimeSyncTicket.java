package by.peltelin.softwarecashdesk.fiscaltoken.time;

/**
 * The time server's answer to a TimeSync: the document the token takes to set its clock and the
 * server's sign over it.
 */
public final class TimeSyncTicket {
    private final byte[] document;
    private final byte[] sign;

    public TimeSyncTicket(byte[] document, byte[] sign) {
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
