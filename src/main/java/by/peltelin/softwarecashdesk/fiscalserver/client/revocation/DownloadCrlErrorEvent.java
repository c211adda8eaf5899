/*
 * A RevocationEvent that also carries an exception, stored as given, for its label's download.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

public class DownloadCrlErrorEvent extends RevocationEvent {

    private final Exception error;

    public DownloadCrlErrorEvent(Object source, String label, Exception error) {
        super(source, label);
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
