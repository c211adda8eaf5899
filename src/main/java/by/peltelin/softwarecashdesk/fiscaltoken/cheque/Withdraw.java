package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * A cheque for cash taken out of the cash box.
 */
public final class Withdraw extends Cheque {

    public Withdraw(Header header) {
        super(header);
    }
}
