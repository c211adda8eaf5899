package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * The report on the current shift as the token forms it, without closing the shift.
 */
public final class XReport {
    private final byte[] content;

    public XReport(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
