package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;

/**
 * Clock sync takes two steps. generateTimeSyncRequest builds the request for the time server. The
 * ticket that server returns is then passed to acceptTimeSyncTicket, which returns false when
 * synchronization did not succeed.
 */
public interface TimeSynchronization {
    /**
     * Generate auth request for sending to TimeSystem server.
     * @return instance of TimeSync
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Accepts token timesync ticket
     * and synchronizes token`s temporal software clocks
     * @param ticket token timesync ticket
     * @return true if synchronization success occurred
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    boolean acceptTimeSyncTicket(TimeSyncTicket ticket) throws IOException, TokenException, UnpluggedTokenException;
}
