package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * A cheque for money paid back to a buyer.
 */
public final class MoneyBack extends Cheque {

    public MoneyBack(Header header) {
        super(header);
    }
}
