package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscaltoken.crypto.Rng;
import by.peltelin.fiscaltoken.crypto.SecCtxTerm;

import java.io.IOException;

/**
 * Session that a role and PIN authorize. Authorization runs the secure-context handshake of
 * SecCtxTerm, one CMD_LOGIN exchange per message; from then on the content of every request is
 * wrapped and every reply unwrapped. A token with a fixed session is not asked for a session id:
 * its session is NO_SID.
 */
class AuthorizableTokenSession extends TokenSession implements CommandConst {

    private final TokenFeature tokenFeature;
    private final Rng rng = new Rng();
    private byte[] sid;
    private SecCtxTerm secCtx;

    AuthorizableTokenSession(IPacketSender<BytePacket> packetSender, TokenFeature tokenFeature) {
        super(packetSender);
        this.tokenFeature = tokenFeature;
    }

    @Override
    public void open() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        if (tokenFeature.hasFixedSession()) {
            sid = NO_SID;
        } else {
            sid = execute(NO_SID, new TokenPacket.Builder().setCommand(CMD_OPEN_SESSION).build());
        }
    }

    /**
     * Drops the authorization; the session counts as closed even when the token could not be
     * told.
     */
    @Override
    public void close() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        if (sid == null) {
            return;
        }
        try {
            execute(sid, new TokenPacket.Builder().setCommand(CMD_CLOSE_SESSION).build());
        } finally {
            dropSecureContext();
            sid = null;
        }
    }

    @Override
    public boolean isOpened() {
        return sid != null;
    }

    /**
     * A new authorization first drops the secure context of the last one, so the handshake itself
     * goes in clear.
     */
    @Override
    public void authorize(ITokenSession.Authorizible authorizible) throws IOException, DeviceNotConnectedException,
            FiscalTokenException, IncorrectPinException, IllegalMesssageException {
        if (!isOpened()) {
            open();
        }
        dropSecureContext();
        SecCtxTerm ctx = new SecCtxTerm();
        ctx.setRng(rng);
        ctx.setUserId(authorizible.getRole());
        ctx.setPass(authorizible.getPinCode().getBytes());
        byte[] message = ctx.initSecContext(new byte[0]);
        while (message != null) {
            byte[] reply = execute(sid, new TokenPacket.Builder().setCommand(CMD_LOGIN).addContent(message).build());
            message = ctx.initSecContext(reply);
        }
        if (!ctx.isEstablished()) {
            ctx.clean();
            throw new IllegalMesssageException("Error. The token did not complete the handshake.");
        }
        secCtx = ctx;
    }

    @Override
    public boolean isAuthorized() {
        return secCtx != null;
    }

    @Override
    protected byte[] encrypt(byte[] array) {
        return isAuthorized() ? secCtx.wrap(array) : array;
    }

    @Override
    protected byte[] decrypt(byte[] array) {
        return isAuthorized() ? secCtx.unwrap(array) : array;
    }

    @Override
    protected byte[] getSid() {
        return sid;
    }

    private void dropSecureContext() {
        if (secCtx != null) {
            secCtx.clean();
            secCtx = null;
        }
    }
}
