/*
 * Drives HidFiscalToken over a guest session from TokenSessionFactory through FakeTokenDevice,
 * with each test giving a Token that answers by command number. The session opens itself: the
 * first request is CMD_OPEN_SESSION under NO_SID, and later commands carry the SID it returns. The
 * tests cover parsing the version reply, sending long sign data in pieces, a non-zero status byte,
 * a reply too short for its header, and skipping a document block that has no data.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * HidFiscalToken over a guest session, as DefaultTokenManager joins them, against a device that
 * answers in the wire format.
 */
public class TokenChainTest {
    private static final byte[] SID = {9, 8, 7, 6};

    private static HidFiscalToken guestToken(FakeTokenDevice device) {
        return new HidFiscalToken(device, new TokenSessionFactory(device).getGuestSession(), new UndefinedTokenFeature());
    }

    @Test
    public void firstCommandOpensSessionAndGoesUnderItsSid() throws Exception {
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) {
                // Every command other than opening the session gets the same four version bytes.
                return r.command == CommandConst.CMD_OPEN_SESSION
                        ? FakeTokenDevice.ok(SID)
                        : FakeTokenDevice.ok(new byte[] {0x2A, 0x01, 16, 4});
            }
        });

        DeviceVersion version = guestToken(device).getVersion();

        // From {0x2A, 0x01, 16, 4}: patch is bytes 0-1 little-endian (0x012A), minor is byte 2
        // (16) and major is byte 3 (4).
        assertEquals(4, version.getMajor());
        assertEquals(16, version.getMinor());
        assertEquals(0x012A, version.getPatch());
        assertEquals(CommandConst.CMD_OPEN_SESSION, device.requests.get(0).command);
        assertArrayEquals(CommandConst.NO_SID, device.requests.get(0).sid);
        FakeTokenDevice.Request request = device.requests.get(1);
        // Version 1, command 17 and content {7} are what getVersion is expected to send under the
        // opened SID.
        assertEquals(1, request.version);
        assertEquals(17, request.command);
        assertArrayEquals(SID, request.sid);
        assertArrayEquals(new byte[] {7}, request.content);
    }

    @Test
    public void signSendsLongDataInPiecesOverManyPackets() throws Exception {
        final byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // The value i * 7 varies with position, so a lost, doubled or reordered piece breaks
            // the byte comparison.
            data[i] = (byte) (i * 7);
        }
        final byte[] sign = new byte[96];
        Arrays.fill(sign, (byte) 0x5A);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final List<Integer> pieces = new ArrayList<Integer>();
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) throws IOException {
                switch (r.command) {
                    case CommandConst.CMD_OPEN_SESSION:
                        return FakeTokenDevice.ok(SID);
                    case 82:
                        // Each piece starts with its two-byte little-endian length, the same
                        // layout as blob, followed by that many data bytes.
                        int len = (r.content[0] & 0xFF) | (r.content[1] & 0xFF) << 8;
                        pieces.add(len);
                        received.write(r.content, 2, len);
                        return FakeTokenDevice.ok(new byte[0]);
                    case 83:
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(FakeTokenDevice.blob(sign));
                        // The four bytes after the signature blob form the little-endian counter:
                        // {5, 1, 0, 0} gives 0x105.
                        reply.write(new byte[] {5, 1, 0, 0});
                        return FakeTokenDevice.ok(reply.toByteArray());
                    default:
                        return FakeTokenDevice.ok(new byte[0]);
                }
            }
        });

        SignResult result = guestToken(device).sign(data);

        // 5000 = 904 + 4096: the remainder goes first, then one 4096-byte piece, and joined in
        // order they must equal data.
        assertEquals(Arrays.asList(904, 4096), pieces);
        assertArrayEquals(data, received.toByteArray());
        assertArrayEquals(sign, result.getSign());
        assertEquals(0x105, result.getCounter());
    }

    @Test
    public void nonZeroStatusBecomesFiscalTokenException() throws Exception {
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) {
                return r.command == CommandConst.CMD_OPEN_SESSION
                        ? FakeTokenDevice.ok(SID)
                        : new byte[] {0, (byte) 0xE4};
            }
        });
        try {
            guestToken(device).getLabel();
            fail();
        } catch (FiscalTokenException e) {
            assertEquals((byte) 0xE4, e.getCode());
        }
    }

    @Test(expected = IOException.class)
    public void replyShorterThanHeaderIsRejected() throws Exception {
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) {
                // One byte is shorter than the two-byte header, and even the session opening gets
                // this reply, so the very first exchange must fail with IOException.
                return new byte[] {0};
            }
        });
        guestToken(device).getLabel();
    }

    @Test
    public void blockWithoutDataIsSkippedWhenDocumentsAreRead() throws Exception {
        final byte[] id = {1, 2, 3};
        final byte[] body = {10, 20, 30, 40};
        final byte[] sign = {7, 7};
        FakeTokenDevice device = new FakeTokenDevice(new FakeTokenDevice.Token() {
            @Override
            public byte[] answer(FakeTokenDevice.Request r) throws IOException {
                switch (r.command) {
                    case CommandConst.CMD_OPEN_SESSION:
                        return FakeTokenDevice.ok(SID);
                    case 106:
                        return FakeTokenDevice.ok(new byte[] {2, 0, 100, 0, 1, 0});
                    case 107:
                        // A first content byte of 0 gets AVQFR_NO_DATA and any other value gets
                        // the body, so only one block yields a document.
                        return r.content[0] == 0
                                ? new byte[] {0, (byte) TokenError.AVQFR_NO_DATA.errorCode}
                                : FakeTokenDevice.ok(FakeTokenDevice.blob(body));
                    case 108:
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(FakeTokenDevice.blob(sign));
                        reply.write(FakeTokenDevice.blob(id));
                        // The command 108 reply is the signature blob, the id blob and then
                        // counter 9 in four little-endian bytes.
                        reply.write(new byte[] {9, 0, 0, 0});
                        return FakeTokenDevice.ok(reply.toByteArray());
                    default:
                        return new byte[] {0, 1};
                }
            }
        });

        List<ITokenDocument> documents = Collections.list(guestToken(device).getDocuments());

        // The NO_DATA block must be skipped rather than end the listing or throw; the one document
        // joins the body from 107 with the signature, id and counter from 108.
        assertEquals(1, documents.size());
        assertArrayEquals(id, documents.get(0).getId());
        assertArrayEquals(body, documents.get(0).getDocument());
        assertArrayEquals(sign, documents.get(0).getSign());
        assertEquals(9, documents.get(0).getCounter());
    }
}
