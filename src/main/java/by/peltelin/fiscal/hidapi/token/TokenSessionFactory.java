/*
 * Creates token sessions over one HID device, giving each new session its own U2FSender wrapped in
 * a TokenByteSender; the method chosen decides the session class, and the authorizable one also
 * receives a TokenFeature.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.HidDevice;

public final class TokenSessionFactory implements ITokenSessionFactory {

    private final HidDevice device;

    public TokenSessionFactory(HidDevice device) {
        this.device = device;
    }

    @Override
    public ITokenSession getGuestSession() {
        return new GuestTokenSession(new TokenByteSender(new U2FSender(device)));
    }

    @Override
    public ITokenSession getAuthorizableSession(TokenFeature tokenFeature) {
        return new AuthorizableTokenSession(new TokenByteSender(new U2FSender(device)), tokenFeature);
    }
}
