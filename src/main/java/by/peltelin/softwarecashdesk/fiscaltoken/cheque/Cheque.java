package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import java.util.Date;

/**
 * A cheque the token forms itself, created by TokenManagedFiscalMemory from its header and
 * recorded by registerCheque. The subclass tells which kind of cheque it is.
 */
public abstract class Cheque {
    private final Header header;

    protected Cheque(Header header) {
        this.header = header;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * Opening attributes of a cheque: its number and date.
     */
    public static final class Header {
        private final long number;
        private final Date date;

        public Header(long number, Date date) {
            this.number = number;
            this.date = date;
        }

        public long getNumber() {
            return number;
        }

        public Date getDate() {
            return date;
        }
    }
}
