package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

import java.util.EventObject;

/**
 * An event of the revocation service about the download named by its label.
 */
public abstract class RevocationEvent extends EventObject {

    private final String label;

    protected RevocationEvent(Object source, String label) {
        super(source);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
