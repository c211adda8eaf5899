package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

/**
 * Names a CRL in a CrlStorageFacility.
 */
public interface CrlKey {

    String getValue();
}
