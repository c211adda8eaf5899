/*
 * Checks how U2FCommunicator lays out packets on write and joins them on read, using
 * FakeTokenDevice either with write overridden to capture the raw bytes or with a Token that
 * returns a fixed reply. Channel 0x0100 appears in bytes 0-3 as 0, 0, 1, 0.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.u2f.U2FCommunicator;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;

/**
 * The U2F frames on the wire: 64-byte packets, the first with channel, command and length, the
 * continuations with channel and a sequence number from 0.
 */
public class U2FFramingTest {

    /**
     * Bytes counting up from 1, so any shifted or dropped byte shows in the comparison.
     */
    private static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i + 1);
        }
        return payload;
    }

    @Test
    public void longPayloadIsWrittenAsFirstAndContinuationPackets() throws Exception {
        final byte[][] raw = new byte[1][];
        // A null Token is enough because the overridden write never calls answer.
        FakeTokenDevice device = new FakeTokenDevice(null) {
            @Override
            public int write(byte[] src, int timeout) {
                raw[0] = src;
                return src.length;
            }
        };
        byte[] payload = payload(120);

        new U2FCommunicator(0x0100, device).write(0xC0, payload);

        // 120 bytes go as 57 in the first packet, 59 in continuation 0 and the last 4 in
        // continuation 1, zero-padded to 192 bytes; all three packets are expected in the one
        // array passed to write.
        byte[] expected = new byte[192];
        byte[] first = {0, 0, 1, 0, (byte) 0xC0, 0, 120};
        System.arraycopy(first, 0, expected, 0, 7);
        System.arraycopy(payload, 0, expected, 7, 57);
        System.arraycopy(new byte[] {0, 0, 1, 0, 0}, 0, expected, 64, 5);
        System.arraycopy(payload, 57, expected, 69, 59);
        System.arraycopy(new byte[] {0, 0, 1, 0, 1}, 0, expected, 128, 5);
        System.arraycopy(payload, 116, expected, 133, 4);
        assertArrayEquals(expected, raw[0]);
    }

    @Test
    public void replyIsJoinedFromContinuationPackets() throws Exception {
        // 200 bytes span four packets, so the read must join three continuation packets.
        final byte[] reply = payload(200);
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) {
                return reply;
            }
        });
        U2FCommunicator u2f = new U2FCommunicator(0x0100, device);
        u2f.write(0xC0, new byte[6]);

        assertArrayEquals(reply, u2f.read(0xC0));
    }

    @Test(expected = IOException.class)
    public void replyOnAnotherChannelIsRejected() throws Exception {
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) {
                return new byte[2];
            }
        });
        // The fake replies on the request's channel 0x0200, so a communicator on 0x0100 must
        // reject the reply with IOException.
        new U2FCommunicator(0x0200, device).write(0xC0, new byte[6]);

        new U2FCommunicator(0x0100, device).read(0xC0);
    }
}
