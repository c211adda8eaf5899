package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.List;

/**
 * Server keys stored on the token. updateKeySet takes the raw certificate message exactly as
 * received from the server. getKeySet reads the stored keys back as KeySetRecord values.
 */
public interface ServerKeySet {
    /**
     * Gets registered keys of server from token.
     * @return list of key records
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    List<KeySetRecord> getKeySet() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Loads new set of keys of server into token.
     * @param message message with certificates received from the server
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void updateKeySet(byte[] message) throws IOException, UnpluggedTokenException, TokenException;
}
