/*
 * Holds a HidDevice in memory: write unpacks one framed message into a Request, passes it to the
 * Token and frames the Token's answer into pending, and the reads that follow drain pending. A
 * write must carry the whole message in one array, with continuation packet n starting at (n + 1)
 * * 64. Each write replaces any reply not yet read.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test device that takes U2F frames (64-byte packets: channel, command, 2-byte length, 57 bytes;
 * then channel, sequence, 59 bytes), hands each whole message to a Token and frames the token's
 * reply the same way for the reads that follow.
 */
class FakeTokenDevice extends HidDevice {

    interface Token {
        /** @return the reply message: byte 0, status byte, payload */
        byte[] answer(Request request) throws Exception;
    }

    /** A token request: version, command, 4-byte sid, content. */
    static final class Request {
        final int version;
        final int command;
        final byte[] sid;
        final byte[] content;

        Request(byte[] message) {
            // command is masked to 0..255 so that values above 127 compare as positive ints;
            // version keeps the signed byte.
            version = message[0];
            command = message[1] & 0xFF;
            sid = Arrays.copyOfRange(message, 2, 6);
            content = Arrays.copyOfRange(message, 6, message.length);
        }
    }

    /**
     * Requests kept in arrival order, so tests can check the session-opening request at index 0
     * and the next at index 1.
     */
    final List<Request> requests = new ArrayList<Request>();
    private final Token token;
    /**
     * pending holds the framed reply and pendingPos the next unread byte; before any write, reads
     * return 0 bytes.
     */
    private byte[] pending = new byte[0];
    private int pendingPos;
    private int timeout = 2000;

    FakeTokenDevice(Token token) {
        this.token = token;
    }

    /**
     * Two leading zero bytes, byte 0 and a zero status, then the payload: ok({1, 2, 3, 4}) gives
     * {0, 0, 1, 2, 3, 4}.
     */
    static byte[] ok(byte[] payload) {
        byte[] reply = new byte[payload.length + 2];
        System.arraycopy(payload, 0, reply, 2, payload.length);
        return reply;
    }

    /**
     * The length is little-endian in two bytes: a 300-byte blob starts 0x2C, 0x01. Lengths above
     * 65535 keep only their low 16 bits.
     */
    static byte[] blob(byte[] data) {
        byte[] result = new byte[data.length + 2];
        result[0] = (byte) data.length;
        result[1] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, result, 2, data.length);
        return result;
    }

    @Override
    public int write(byte[] src) throws DeviceNotConnectedException {
        return write(src, timeout);
    }

    @Override
    public int write(byte[] src, int timeout) throws DeviceNotConnectedException {
        // Bytes 0-3 are the channel, byte 4 the command and bytes 5-6 the big-endian length; a
        // 120-byte message takes 57 bytes from the first packet, 59 from the second and 4 from the
        // third.
        int command = src[4] & 0xFF;
        int length = ((src[5] & 0xFF) << 8) | (src[6] & 0xFF);
        byte[] message = new byte[length];
        System.arraycopy(src, 7, message, 0, Math.min(length, 57));
        for (int pos = 57, seq = 0; pos < length; pos += 59, seq++) {
            int packet = (seq + 1) * 64;
            // Each continuation must carry its sequence number and the same bytes 0 and 3 as the
            // first packet; bytes 1 and 2 are not compared.
            if (src[packet + 4] != seq || src[packet] != src[0] || src[packet + 3] != src[3]) {
                throw new IllegalStateException("bad continuation packet " + seq);
            }
            System.arraycopy(src, packet + 5, message, pos, Math.min(59, length - pos));
        }
        Request request = new Request(message);
        requests.add(request);
        try {
            // The reply goes out on the request's channel (its first four bytes) under the same
            // command.
            pending = frame(Arrays.copyOf(src, 4), command, token.answer(request));
        } catch (DeviceNotConnectedException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pendingPos = 0;
        return src.length;
    }

    private static byte[] frame(byte[] channel, int command, byte[] reply) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] first = new byte[64];
        System.arraycopy(channel, 0, first, 0, 4);
        first[4] = (byte) command;
        // The reply length is big-endian here, unlike the little-endian length in blob.
        first[5] = (byte) (reply.length >> 8);
        first[6] = (byte) reply.length;
        System.arraycopy(reply, 0, first, 7, Math.min(57, reply.length));
        out.write(first, 0, 64);
        // Continuation packets are zero-padded to 64 bytes with sequence numbers from 0; a
        // 200-byte reply fills 57 + 59 + 59 + 25 bytes over four packets, 256 bytes in all.
        for (int pos = 57, seq = 0; pos < reply.length; pos += 59, seq++) {
            byte[] next = new byte[64];
            System.arraycopy(channel, 0, next, 0, 4);
            next[4] = (byte) seq;
            System.arraycopy(reply, pos, next, 5, Math.min(59, reply.length - pos));
            out.write(next, 0, 64);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] read() {
        return read(timeout);
    }

    @Override
    public byte[] read(int timeout) {
        // Always returns 64 bytes; when fewer are pending, the tail stays zero.
        byte[] buff = new byte[64];
        read(buff, 0, buff.length, timeout);
        return buff;
    }

    @Override
    public int read(byte[] buff, int off, int len) {
        return read(buff, off, len, timeout);
    }

    @Override
    public int read(byte[] buff, int off, int len, int timeout) {
        // Copies at most len bytes and returns fewer, or 0, once pending runs out; timeout is
        // ignored.
        int count = Math.min(len, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buff, off, count);
        pendingPos += count;
        return count;
    }

    @Override
    public void close() {
    }

    @Override
    public HidDeviceInfo getHidDeviceInfo() {
        return null;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
