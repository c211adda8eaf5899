package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * A cheque that cancels an earlier one.
 */
public final class Rollback extends Cheque {

    public Rollback(Header header) {
        super(header);
    }
}
