package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * Session without authorization: content and replies go in clear. Opening asks the token for a
 * session id, closing gives it back.
 */
class GuestTokenSession extends TokenSession implements CommandConst {

    private byte[] sid;

    GuestTokenSession(IPacketSender<BytePacket> packetSender) {
        super(packetSender);
    }

    @Override
    public void open() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        sid = execute(NO_SID, new TokenPacket.Builder().setCommand(CMD_OPEN_SESSION).build());
    }

    /**
     * The session counts as closed even when the token could not be told.
     */
    @Override
    public void close() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        if (sid == null) {
            return;
        }
        try {
            execute(sid, new TokenPacket.Builder().setCommand(CMD_CLOSE_SESSION).build());
        } finally {
            sid = null;
        }
    }

    @Override
    public boolean isOpened() {
        return sid != null;
    }

    @Override
    public void authorize(ITokenSession.Authorizible authorizible) {
        throw new UnsupportedOperationException("A guest session can not be authorized");
    }

    @Override
    public boolean isAuthorized() {
        return false;
    }

    @Override
    protected byte[] encrypt(byte[] array) {
        return array;
    }

    @Override
    protected byte[] decrypt(byte[] array) {
        return array;
    }

    @Override
    protected byte[] getSid() {
        return sid;
    }
}
