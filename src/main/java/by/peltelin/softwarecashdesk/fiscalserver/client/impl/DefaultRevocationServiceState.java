package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

/**
 * The shared flag, read by the TLS threads and set by the revocation service.
 */
class DefaultRevocationServiceState implements RevocationServiceState {

    private volatile boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
