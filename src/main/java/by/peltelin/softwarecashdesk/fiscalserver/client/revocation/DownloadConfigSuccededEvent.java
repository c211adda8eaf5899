/*
 * A RevocationEvent with no data beyond its source and label.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

public class DownloadConfigSuccededEvent extends RevocationEvent {

    public DownloadConfigSuccededEvent(Object source, String label) {
        super(source, label);
    }
}
