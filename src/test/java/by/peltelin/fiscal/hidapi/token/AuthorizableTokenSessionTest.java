/*
 * Runs HidFiscalToken.authorize against a Token that plays side B of BPACE with its own PIN, then
 * checks the login messages and the secured command that follows. The Token answers
 * CMD_OPEN_SESSION with SID and answers CMD_LOGIN by the step byte content[1]: 0 gives M1, 2 gives
 * M3, and any other value checks M4 and builds the secure context from K0 and K1. Every other
 * command is unwrapped under that context and answered with a wrapped label. The steps must come
 * in this order, because side is created at step 0 and secure only after the last step.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.fiscaltoken.crypto.Rng;
import by.peltelin.fiscaltoken.crypto.SecCtxTerm;

import org.junit.Test;

import start.TokenStandIn.Side;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Authorization over the first handshake protocol, the token playing side B of BPACE, then
 * commands under secure messaging.
 */
public class AuthorizableTokenSessionTest {
    private static final byte[] SID = {1, 2, 3, 4};

    /** The token: answers the handshake with its PIN, then unwraps requests and wraps replies. */
    private static final class Token implements FakeTokenDevice.Token {
        /**
         * loginContents keeps each login content as sent; wiredContents keeps each later command's
         * content in its wrapped form.
         */
        final List<byte[]> loginContents = new ArrayList<byte[]>();
        final List<byte[]> wiredContents = new ArrayList<byte[]>();
        private final byte[] pin;
        private final Rng rng = new Rng();
        private Side side;
        private SecCtxTerm secure;

        Token(String pin) {
            this.pin = pin.getBytes();
        }

        @Override
        public byte[] answer(FakeTokenDevice.Request r) throws Exception {
            if (r.command == CommandConst.CMD_OPEN_SESSION) {
                return FakeTokenDevice.ok(SID);
            }
            if (r.command == CommandConst.CMD_LOGIN) {
                loginContents.add(r.content);
                // The first three content bytes are a header whose byte 1 is the step; the step
                // data starts at byte 3.
                byte[] data = Arrays.copyOfRange(r.content, 3, r.content.length);
                switch (r.content[1]) {
                    case 0:
                        side = new Side(rng);
                        side.setP(pin);
                        return FakeTokenDevice.ok(side.getMsgM1(new MsgM0(new byte[0])).getYb());
                    case 2:
                        // Step 2 data is cut into 16, 32 and 32 bytes, 80 in all, for the three
                        // MsgM2 parts.
                        MsgM3 m3 = side.getMsgM3(new MsgM2(Arrays.copyOfRange(data, 0, 16),
                                Arrays.copyOfRange(data, 16, 48), Arrays.copyOfRange(data, 48, 80)));
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(m3.getVbX());
                        reply.write(m3.getVbY());
                        reply.write(m3.getTb());
                        return FakeTokenDevice.ok(reply.toByteArray());
                    default:
                        side.checkM4(new MsgM4(data));
                        // The instance initializer seeds the context with the shared rng and the
                        // session keys, so secure exists only once checkM4 has returned without
                        // throwing.
                        secure = new SecCtxTerm() {
                            {
                                setRng(rng);
                                initSmCtx(side.getK0(), side.getK1());
                            }
                        };
                        return FakeTokenDevice.ok(new byte[0]);
                }
            }
            wiredContents.add(r.content);
            // The request must unwrap to the single byte 0; the reply wraps a length byte 4
            // followed by the characters of "SKO1", which getLabel must return.
            assertArrayEquals(new byte[] {0}, secure.unwrap(r.content));
            return FakeTokenDevice.ok(secure.wrap(new byte[] {4, 'S', 'K', 'O', '1'}));
        }
    }

    private static HidFiscalToken token(FakeTokenDevice device) {
        return new HidFiscalToken(device, new TokenSessionFactory(device).getAuthorizableSession(new UndefinedTokenFeature()),
                new UndefinedTokenFeature());
    }

    @Test
    public void commandsAfterAuthorizationGoWrapped() throws Exception {
        Token token = new Token("123456");
        HidFiscalToken hidFiscalToken = token(new FakeTokenDevice(token));

        hidFiscalToken.authorize(5, "123456");
        String label = hidFiscalToken.getLabel();

        assertEquals("SKO1", label);
        // Three login messages: steps 0, 2 and the final one, the first carrying the 5 given to
        // authorize.
        assertEquals(3, token.loginContents.size());
        assertArrayEquals(new byte[] {5, 0, 0}, token.loginContents.get(0));
        // The one-byte command arrives as 25 wrapped bytes, 1 + 16 + 8.
        assertEquals(1 + 16 + 8, token.wiredContents.get(0).length);
    }

    @Test
    public void wrongPinFailsTheHandshake() throws Exception {
        Token token = new Token("123456");
        HidFiscalToken hidFiscalToken = token(new FakeTokenDevice(token));
        try {
            hidFiscalToken.authorize(5, "654321");
            fail();
        } catch (IncorrectPinException expected) {
            // With the wrong PIN only steps 0 and 2 reach the token; the client throws before
            // sending the last step, so secure stays null.
            assertEquals(2, token.loginContents.size());
        }
        assertNull(token.secure);
    }
}
