/*
 * Builds request frames for a token session, sends them through a packet sender and returns the
 * decrypted reply. Subclasses supply the session id, the opened and authorized state, and the
 * encrypt and decrypt steps. Each send first opens the session if it is not open. Then execute
 * frames the request with the id from getSid, sends it and decrypts the reply. getSid is read only
 * after open has run, so it sees whatever open set up.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

abstract class TokenSession implements ITokenSession {

    /**
     * Transport for the framed bytes; both execute overloads send through it.
     */
    private final IPacketSender<BytePacket> packetSender;

    public TokenSession(IPacketSender<BytePacket> packetSender) {
        this.packetSender = packetSender;
    }

    @Override
    public byte[] send(TokenPacket packet)
            throws IOException, DeviceNotConnectedException, FiscalTokenException {
        // Opening lazily lets callers send without an explicit open call.
        if (!isOpened()) {
            open();
        }

        return execute(getSid(), packet);
    }

    @Override
    public byte[] send(TokenPacket packet, int timeout)
            throws IOException, DeviceNotConnectedException, FiscalTokenException {
        if (!isOpened()) {
            open();
        }

        return execute(getSid(), packet, timeout);
    }

    protected abstract byte[] encrypt(byte[] array);

    protected abstract byte[] decrypt(byte[] array) throws FiscalTokenException;

    protected abstract byte[] getSid();

    /**
     * Takes the id as a parameter instead of calling getSid, so a subclass can frame a request
     * under any id it passes.
     */
    protected byte[] execute(byte[] sid, TokenPacket tokenPacket)
            throws IOException, DeviceNotConnectedException, FiscalTokenException {

        byte[] request = prepareRequest(sid, tokenPacket);

        return decrypt(packetSender.send(new BytePacket(request)));
    }

    protected byte[] execute(byte[] sid, TokenPacket tokenPacket, int timeout)
            throws IOException, DeviceNotConnectedException, FiscalTokenException {

        byte[] request = prepareRequest(sid, tokenPacket);

        return decrypt(packetSender.send(new BytePacket(request), timeout));
    }

    /**
     * Frame layout is version, command, session id, then the encrypted content only when the
     * packet has any; the header and the id stay unencrypted.
     */
    private byte[] prepareRequest(byte[] sid, TokenPacket tokenPacket) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        buff.write(tokenPacket.getVersion());
        buff.write(tokenPacket.getCommand());
        buff.write(sid);
        if (tokenPacket.hasContent()) {
            byte[] content = encrypt(tokenPacket.getContent());
            buff.write(content);
        }

        return buff.toByteArray();
    }

    /**
     * Each byte becomes two hex digits and the whole string is then uppercased, so {0x0a, (byte)
     * 0xff} gives "0AFF"; negative bytes format as their unsigned value.
     */
    private String toHex(final byte[] id) {
        StringBuilder sb = new StringBuilder(id.length * 2);
        for (byte b : id) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString().toUpperCase();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TokenSession [");
        // The sid part is left out entirely when getSid returns null.
        if (getSid() != null) {
            builder.append("sid=");
            builder.append(toHex(getSid()));
            builder.append(", ");
        }
        builder.append("opened=");
        builder.append(isOpened());
        builder.append(", authorized=");
        builder.append(isAuthorized());
        builder.append("]");
        return builder.toString();
    }
}
