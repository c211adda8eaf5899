/*
 * Wraps a RevocationService so that a successful start also marks a shared RevocationServiceState
 * as enabled. Only start touches the state; stop, subscribe and unsubscribe pass straight to the
 * delegate, so the flag keeps its value after stop.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;

public class StatefulRevocationService implements RevocationService{
    private final RevocationService delegate;
    private final RevocationServiceState revocationServiceState;

    public StatefulRevocationService(RevocationService delegate, RevocationServiceState revocationServiceState) {
        this.delegate = delegate;
        this.revocationServiceState = revocationServiceState;
    }

    @Override
    public void start() {
        // The delegate starts first, so if it throws, the state is not enabled.
        delegate.start();
        revocationServiceState.setEnabled(true);
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void subscribe(RevocationSubscriber subscriber) {
        delegate.subscribe(subscriber);
    }

    @Override
    public void unsubscribe(RevocationSubscriber subscriber) {
        delegate.unsubscribe(subscriber);
    }
}
