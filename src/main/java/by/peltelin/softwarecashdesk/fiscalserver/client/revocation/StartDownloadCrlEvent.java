/*
 * A RevocationEvent with nothing beyond its source and label.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

public class StartDownloadCrlEvent extends RevocationEvent {

    public StartDownloadCrlEvent(Object source, String label) {
        super(source, label);
    }
}
