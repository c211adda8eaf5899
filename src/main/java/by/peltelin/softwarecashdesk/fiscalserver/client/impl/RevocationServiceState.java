/*
 * On/off flag object shared between the revocation service and certificate storages.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

public interface RevocationServiceState {
    boolean isEnabled();
    void setEnabled(boolean isEnabled);
}
