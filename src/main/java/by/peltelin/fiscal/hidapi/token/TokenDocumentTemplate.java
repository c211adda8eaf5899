/*
 * Header passed to beginQTransaction to start a Q document: type code, cheque number, report
 * number and a raw date.
 */
package by.peltelin.fiscal.hidapi.token;

public class TokenDocumentTemplate {
    private final int type;
    private final long chequeNumber;
    private final int reportNumber;
    /**
     * The only non-final field, but with no setter it stays as set by the constructor.
     */
    private byte[] date;

    /** Initialize TokenDocumentTemplate instance with type = TYPE_GENERAL, both numbers = 0 and date value @param date */
    public TokenDocumentTemplate(byte[] date) {
        this(0, 0, 0, date);
    }

    public TokenDocumentTemplate(int type, long chequeNumber, int reportNumber, byte[] date) {
        this.type = type;
        this.chequeNumber = chequeNumber;
        this.reportNumber = reportNumber;
        this.date = date;
    }


    public int getType() {
        return type;
    }

    public long getChequeNumber() {
        return chequeNumber;
    }

    public int getReportNumber() {
        return reportNumber;
    }

    public byte[] getDate() {
        return date;
    }
}
