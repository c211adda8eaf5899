// Part of the SKO stand-in (see TokenStandIn), not the device's boot loader: a plain stand-in that
// takes a firmware image over the raw transfers of the firmware protocol once command 166 has
// prepared the token for it. The app writes the start command FF FF FF 01 83 00 04 00 13 00 00,
// then raw blocks; each write is answered with a 64-byte packet [status][next block length, 2
// bytes little-endian], and length 0 ends a pass. The first pass checks the image (its header and
// the CRC-32 of its body), the second writes it, if it is the image checked, and ends the loading.
// A zero-length write only terminates a transfer and leaves the answer as it was.
//
// The stand-in's image (made by image()): "SKOF", major, minor, patch (2 bytes), body length (4
// bytes), CRC-32 of the body (4 bytes), all little-endian, then the body.
package start;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

final class TokenFirmwareLoader {
    static final byte[] START = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) 0x83, 0x00, 0x04, 0x00, 0x13, 0x00, 0x00};
    static final byte[] MAGIC = "SKOF".getBytes(StandardCharsets.US_ASCII);
    static final int HEADER = 16;
    static final int BLOCK = 512;

    /** Status bytes, as the library names them (FirmwareUploadException). */
    static final int ERR_CMP_FLASH = 0x02;
    static final int ERR_HEADER = 0x07;
    static final int ERR_CRC = 0x0D;

    private enum State { IDLE, PREPARED, CHECKING, CHECKED, WRITING }

    private State state = State.IDLE;
    private ByteArrayOutputStream received;
    private int expected;
    private byte[] checked;
    private byte[] firmware;
    private byte[] answer = new byte[64];

    /** Command 166: the boot loader takes the next raw transfers. */
    void prepare() {
        state = State.PREPARED;
    }

    boolean active() {
        return state != State.IDLE;
    }

    /** One raw write; returns the packet to be read. */
    byte[] write(byte[] data, int length) {
        if (length == 0) {
            return answer;
        }
        byte[] block = Arrays.copyOf(data, length);
        switch (state) {
            case PREPARED:
                if (!Arrays.equals(block, START)) {
                    return fail(ERR_HEADER);
                }
                state = State.CHECKING;
                return receive(null);
            case CHECKED:
                state = State.WRITING;
                return receive(block);
            default:
                return append(block);
        }
    }

    private byte[] receive(byte[] first) {
        received = new ByteArrayOutputStream();
        expected = HEADER;
        return first == null ? answer(0, HEADER) : append(first);
    }

    private byte[] append(byte[] block) {
        received.write(block, 0, block.length);
        int size = received.size();
        if (size == HEADER) {
            ByteBuffer header = ByteBuffer.wrap(received.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            header.get(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                return fail(ERR_HEADER);
            }
            expected = HEADER + header.getInt(8);
        }
        if (size < expected) {
            return answer(0, Math.min(BLOCK, expected - size));
        }
        byte[] image = received.toByteArray();
        if (state == State.CHECKING) {
            if (crc(image, HEADER) != ByteBuffer.wrap(image, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
                return fail(ERR_CRC);
            }
            checked = image;
            state = State.CHECKED;
        } else {
            if (!Arrays.equals(image, checked)) {
                return fail(ERR_CMP_FLASH);
            }
            firmware = image;
            state = State.IDLE;
        }
        return answer(0, 0);
    }

    private byte[] fail(int status) {
        state = State.IDLE;
        return answer(status, 0);
    }

    private byte[] answer(int status, int next) {
        answer = new byte[64];
        answer[0] = (byte) status;
        answer[1] = (byte) next;
        answer[2] = (byte) (next >> 8);
        return answer;
    }

    private static int crc(byte[] data, int offset) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, data.length - offset);
        return (int) crc.getValue();
    }

    /** A firmware image of the stand-in's format. */
    static byte[] image(int major, int minor, int patch, byte[] body) {
        byte[] image = ByteBuffer.allocate(HEADER + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(MAGIC).put((byte) major).put((byte) minor).putShort((short) patch).putInt(body.length)
                .putInt(0).put(body).array();
        ByteBuffer.wrap(image, 12, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc(image, HEADER));
        return image;
    }
}
