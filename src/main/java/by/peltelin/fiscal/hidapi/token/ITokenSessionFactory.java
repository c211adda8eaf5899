/*
 * Hands out either a session that can be authorized, chosen by a TokenFeature, or a guest session.
 */
package by.peltelin.fiscal.hidapi.token;

/**
 * Factory for token sessions.
 */
public interface ITokenSessionFactory {
    ITokenSession getAuthorizableSession(final TokenFeature tokenFeature);
    ITokenSession getGuestSession();
}
