/*
 * A RevocationEvent that adds a CRL's thisUpdate date and CRL number; both are kept exactly as
 * passed to the constructor.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

import java.util.Date;

public class DownloadCrlSuccededEvent extends RevocationEvent {

    private final Date thisUpdate;
    private final long crlNumber;

    public DownloadCrlSuccededEvent(Object source, String label, Date thisUpdate, long crlNumber) {
        super(source, label);
        this.thisUpdate = thisUpdate;
        this.crlNumber = crlNumber;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public long getCrlNumber() {
        return crlNumber;
    }
}
