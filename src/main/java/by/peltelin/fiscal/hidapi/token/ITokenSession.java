/*
 * Declares a token session that opens, closes and authorizes, reports whether it is open or
 * authorized, and sends TokenPackets through IPacketSender. Authorizible is the value passed to
 * authorize.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * General token session.
 */
public interface ITokenSession extends IPacketSender<TokenPacket> {
    void open() throws IOException, DeviceNotConnectedException, FiscalTokenException;
    void close() throws IOException, DeviceNotConnectedException, FiscalTokenException;
    boolean isOpened();
    void authorize(Authorizible authorizible) throws IOException, DeviceNotConnectedException, FiscalTokenException,
            IncorrectPinException, IllegalMesssageException;
    boolean isAuthorized();

    /**
     * Immutable pair of role number and PIN string, set once in the constructor and stored as
     * given without checks.
     */
    final class Authorizible {
        private final int role;
        private final String pinCode;

        public Authorizible(final int role, final String pinCode) {
            this.role = role;
            this.pinCode = pinCode;
        }

        public int getRole() {
            return role;
        }

        public String getPinCode() {
            return pinCode;
        }
    }
}
