package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * A cheque for cash put into the cash box.
 */
public final class Deposit extends Cheque {

    public Deposit(Header header) {
        super(header);
    }
}
