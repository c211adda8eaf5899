/*
 * A Cheque kind with no data beyond its header.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * A sale cheque.
 */
public final class Sale extends Cheque {

    public Sale(Header header) {
        super(header);
    }
}
