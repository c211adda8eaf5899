/*
 * Decorates another byte-packet sender: it forwards each request unchanged, with or without a
 * receive timeout, then strips the two-byte response header. A nonzero status byte in that header
 * becomes a FiscalTokenException instead of a result.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * Sends packets of bytes. Reads response to a byte array.
 * Checks the status byte in the 2-byte response header.
 * Returns only payload data portion.
 */
class TokenByteSender implements IPacketSender<BytePacket> {
    private static final int AV_PACKET_SIZE = 2;
    private final IPacketSender<BytePacket> packetSender;

    public TokenByteSender(IPacketSender<BytePacket> top) {
        this.packetSender = top;
    }

    @Override
    public byte[] send(BytePacket p) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] read = packetSender.send(p);
        return readResponse(read);
    }

    @Override
    public byte[] send(BytePacket p, int receiveTimeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] read = packetSender.send(p, receiveTimeout);
        return readResponse(read);
    }

    /**
     * Byte 0 is not checked, byte 1 is the status, and the rest is payload. For example {x, 0, 5,
     * 6} gives {5, 6}, {x, 0} gives an empty array, and a response shorter than two bytes throws
     * IOException. The status is read as a signed byte, so a device value of 0x90 reaches the
     * exception as -112.
     */
    private byte[] readResponse(byte[] read) throws IOException, FiscalTokenException {
        if (read.length < AV_PACKET_SIZE) {
            throw new IOException("Invalid response length");
        }

        int status = read[1];
        if (status != 0) {
            throw new FiscalTokenException(status);
        }

        byte[] payload = new byte[read.length - AV_PACKET_SIZE];
        System.arraycopy(read, AV_PACKET_SIZE, payload, 0, payload.length);

        return payload;
    }



}
