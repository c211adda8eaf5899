/*
 * Drives SecCtxTerm, the terminal side, through a full handshake against an in-test token, then
 * checks secure messages in both directions. The token answers each command with the matching
 * BPACE message. Under protocol 1 it plays B against the terminal's A; under protocols 2 and 3 it
 * plays A against the terminal's B. The fixed randoms therefore go to whichever side each party
 * plays. handshake() passes the terminal's messages through Token.answer until the terminal
 * returns null. Token records every command and, once its side finishes, keeps the keys and a
 * SecureMessage built from them.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.PrimeField;

import org.junit.Test;

import start.TokenStandIn.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The terminal's handshake against the token's side of BPACE, fed with the randoms and password
 * of the example in STB 34.101.66 (table B.4), and the secure messages after it.
 */
public class SecCtxTermTest {
	/** Ra || ua and Rb || ub of the standard's example. */
	private static final String RAND_A = "AD1362A8F9A3D42FBE1B8E6F1C88AAD5"
			+ "0A4E8298BE0839E46F19409F637F4415572251DD0D39284F0F0390D93BBCE9EC";
	/**
	 * Each constant holds 48 bytes, 16 then 32. EchoRng hands them out in request order, so the
	 * party that receives a constant uses those bytes as its randoms.
	 */
	private static final String RAND_B = "0F51D91347617C20BD4AB07AEF4F26A1"
			+ "F81B29D571F6452FF8B2B97F57E18A58BC946FEE45EAB32B06FCAC23A33F422B";
	/**
	 * These are the keys both sides must reach from the randoms and PIN. Only protocols 1 and 2
	 * are compared with them, because protocol 3 derives other keys in keys().
	 */
	private static final String K0 = "DAC4D8F411F9C523D28BBAAB32A5270E4DFA1F0F757EF8E0F30AF08FBDE1E7F4";
	private static final String K1 = "54AC058284D679CF4C47D3D72651F3E4EF0D61D1D0ED5BAF8FF30B8924E599D8";
	private static final byte[] PIN = "8086".getBytes();

	/** Gives the fixed bytes first, then random ones. */
	private static final class EchoRng extends Rng {
		private final byte[] bytes;
		/**
		 * Read position into bytes. It advances only when a request is served from the fixed
		 * bytes.
		 */
		private int pos;

		EchoRng(String hex) {
			bytes = HexBytesCvt.hexStringToByteArray(hex);
		}

		@Override
		public void copyTo(byte[] to, int off, int len) {
			// A request is served from the fixed bytes only if it fits entirely. A request that
			// would cross the end is filled by Rng and leaves pos unchanged. With 48 bytes, a
			// 16-byte request then a 32-byte one use them all, and every later request is random.
			if (pos + len <= bytes.length) {
				System.arraycopy(bytes, pos, to, off, len);
				pos += len;
			} else {
				super.copyTo(to, off, len);
			}
		}
	}

	private static final class SideA extends BpaceA {
		private final Rng rng;

		SideA(Rng rng) {
			this.rng = rng;
			init(new PrimeField(AuthCtxParams.curve_p_lebytes), AuthCtxParams.curve_a_lebytes,
					AuthCtxParams.curve_b_lebytes, AuthCtxParams.curve_q_lebytes);
		}

		@Override
		public byte[] getHello() {
			return new byte[0];
		}

		/**
		 * Every random that side A asks for comes from the injected Rng, which is how EchoRng's
		 * fixed bytes reach it.
		 */
		@Override
		public void genRandTo(byte[] to) {
			rng.copyTo(to, 0, to.length);
		}
	}

	/**
	 * The token: protocol 1 plays B against the terminal's A, protocols 2 and 3 play A against
	 * the terminal's B.
	 */
	private static final class Token {
		final int version;
		/**
		 * Every command received, in order. The tests check the step byte and length of these.
		 */
		final List<byte[]> commands = new ArrayList<byte[]>();
		final AuthMsgFmt fmt = new AuthMsgFmt(128);
		final SideA a;
		final Side b;
		byte[] k0;
		byte[] k1;
		SecureMessage sm;
		/**
		 * When set, the M4 sent in step 3 has one bit flipped.
		 */
		boolean corruptM4;

		/**
		 * Both sides get the same PIN and Rng, but only the side that the protocol version calls
		 * for is driven.
		 */
		Token(int version, byte[] pin, Rng rng) {
			this.version = version;
			a = new SideA(rng);
			b = new Side(rng);
			a.setP(pin);
			b.setP(pin);
		}

		/**
		 * Byte 1 of the command is the step. Byte 2 must equal the length of the auth data that
		 * LoginCmd extracts. The step picks which side answers and with which message.
		 */
		byte[] answer(byte[] cmd) throws Exception {
			commands.add(cmd);
			byte[] data = new LoginCmd(cmd, 0, cmd.length).getAuthData();
			assertEquals(cmd[2], data.length);
			switch (cmd[1]) {
			case 0:
				// Protocol 1 answers step 0 with side B's M1. The other versions answer with one
				// byte holding the version, after which the terminal sends M1 in step 1.
				return version == 1 ? fmt.wrapM1(b.getMsgM1(fmt.unwrapM0(data))) : new byte[] {(byte) version};
			case 1:
				// M0 is produced only for its effect on side A. Its result is dropped, and M2 is
				// built from the terminal's M1.
				a.getMsgM0();
				return fmt.wrapM2(a.getMsgM2(fmt.unwrapM1(data)));
			case 2:
				return fmt.wrapM3(b.getMsgM3(fmt.unwrapM2(data)));
			case 3:
				MsgM4 m4 = a.getMsgM4(fmt.unwrapM3(data));
				assertTrue(m4 != null);
				keys(a.getK0(), a.getK1());
				byte[] ta = fmt.wrapM4(m4);
				// The bit is flipped after wrapping. The terminal reports this as
				// IncorrectPinException, the same as for a wrong PIN.
				if (corruptM4) {
					ta[0] ^= 1;
				}
				return ta;
			default:
				// Step 4 carries the terminal's M4 under protocol 1. Side B checks it before its
				// keys are taken.
				b.checkM4(fmt.unwrapM4(data));
				keys(b.getK0(), b.getK1());
				return new byte[0];
			}
		}

		/**
		 * Protocols 1 and 2 keep the handshake keys as they are. For protocol 3, both keys are
		 * derived from bk0 with BeltKeyRep, 12 zero bytes and a 16-byte label that differs between
		 * them, so bk1 is not used. The SecureMessage is rebuilt from whichever pair results.
		 */
		void keys(byte[] bk0, byte[] bk1) {
			k0 = bk0;
			k1 = bk1;
			if (version == 3) {
				k0 = BeltKeyRep.rep(bk0, new byte[12], "smsg_belt_ctr___".getBytes(), 256);
				k1 = BeltKeyRep.rep(bk0, new byte[12], "smsg_belt_mac___".getBytes(), 256);
			}
			sm = new SecureMessage(k0, k1);
			sm.setRng(new Rng());
		}
	}

	/**
	 * Runs the terminal against the token; the terminal gets the randoms of the side it plays.
	 */
	private static SecCtxTerm handshake(Token token, byte[] pin, Rng terminalRng) throws Exception {
		SecCtxTerm term = new SecCtxTerm();
		term.setRng(terminalRng);
		term.setUserId(1);
		term.setPass(pin);
		// The terminal starts from empty input. Each non-null message becomes a command to the
		// token, and the token's reply is the next input.
		byte[] msg = term.initSecContext(new byte[0]);
		while (msg != null) {
			msg = term.initSecContext(token.answer(msg));
		}
		return term;
	}

	@Test
	public void eachAuthProtocolKeysSecureMessagesBothWays() throws Exception {
		for (int version = 1; version <= 3; version++) {
			// Under protocol 1 the token is B and takes RAND_B; otherwise it is A and takes
			// RAND_A. The terminal takes the other constant.
			Token token = new Token(version, PIN, new EchoRng(version == 1 ? RAND_B : RAND_A));
			SecCtxTerm term = handshake(token, PIN, new EchoRng(version == 1 ? RAND_A : RAND_B));

			assertTrue(term.isEstablished());
			// The first command is step 0 with no auth data.
			assertArrayEquals(new byte[] {1, 0, 0}, token.commands.get(0));
			if (version == 1) {
				// Protocol 1 then sends steps 2 and 4, and its step-2 command is 3 header bytes
				// plus 80 data bytes. The other protocols send steps 1 and 3, and their step-3
				// command is 75 bytes.
				assertEquals(Arrays.asList(2, 4), Arrays.asList((int) token.commands.get(1)[1], (int) token.commands.get(2)[1]));
				assertEquals(3 + 80, token.commands.get(1).length);
			} else {
				assertEquals(Arrays.asList(1, 3), Arrays.asList((int) token.commands.get(1)[1], (int) token.commands.get(2)[1]));
				assertEquals(3 + 72, token.commands.get(2).length);
			}
			if (version < 3) {
				assertEquals(K0, HexBytesCvt.bytes2Hex(token.k0));
				assertEquals(K1, HexBytesCvt.bytes2Hex(token.k1));
			}

			byte[] request = "open shift".getBytes();
			byte[] wrapped = term.wrap(request);
			// Wrapping adds 24 bytes, so the 10-byte request comes out as 34.
			assertEquals(16 + request.length + 8, wrapped.length);
			assertArrayEquals(request, token.sm.unwrap(wrapped, 0, wrapped.length));
			byte[] reply = token.sm.wrap(new byte[] {0, 7}, 0, 2);
			assertArrayEquals(new byte[] {0, 7}, term.unwrap(reply));
		}
	}

	@Test
	public void wrongPinOrAlteredConfirmationEndsInIncorrectPin() throws Exception {
		// With a wrong terminal PIN under protocol 1, the failure comes after the token has
		// received exactly two commands, so step 4 is never sent.
		Token token = new Token(1, PIN, new Rng());
		try {
			handshake(token, "8087".getBytes(), new Rng());
			fail();
		} catch (IncorrectPinException expected) {
			assertEquals(2, token.commands.size());
		}

		token = new Token(2, PIN, new Rng());
		SideA side = token.a;
		Side term = new Side(new Rng());
		term.setP("8087".getBytes());
		AuthMsgFmt fmt = token.fmt;
		// The same mismatch is run side by side without the terminal. Side B, with the wrong PIN,
		// builds M1 and M3 around side A's M0 and M2. Side A then returns no M4 and has no K0.
		byte[] m3 = fmt.wrapM3(term.getMsgM3(fmt.unwrapM2(fmt.wrapM2(side.getMsgM2(term.getMsgM1(side.getMsgM0()))))));
		assertNull(side.getMsgM4(fmt.unwrapM3(m3)));
		assertNull(side.getK0());

		// An altered M4 under protocol 2 ends the handshake after steps 0, 1 and 3.
		token = new Token(2, PIN, new Rng());
		token.corruptM4 = true;
		try {
			handshake(token, PIN, new Rng());
			fail();
		} catch (IncorrectPinException expected) {
			assertEquals(3, token.commands.size());
		}
	}

	@Test
	public void malformedRepliesAndMessagesAreRefused() throws Exception {
		SecCtxTerm term = new SecCtxTerm();
		term.setRng(new Rng());
		term.setPass(PIN);
		term.initSecContext(new byte[0]);
		try {
			// After step 0, a one-byte reply of 4 is refused and the context stays unestablished.
			// The token only ever sends the versions 1 to 3.
			term.initSecContext(new byte[] {4});
			fail();
		} catch (IllegalMesssageException expected) {
			assertFalse(term.isEstablished());
		}

		Token token = new Token(1, PIN, new Rng());
		term = handshake(token, PIN, new Rng());
		byte[] wrapped = token.sm.wrap(new byte[] {1, 2, 3}, 0, 3);
		// Flipping one bit of byte 17 in a message wrapped by the token makes the terminal's
		// unwrap throw SecurityException.
		wrapped[17] ^= 1;
		try {
			term.unwrap(wrapped);
			fail();
		} catch (SecurityException expected) {
		}
		try {
			// AuthMsgFmt refuses a 15-byte M1 on its own, without any protocol state.
			new AuthMsgFmt(128).unwrapM1(new byte[15]);
			fail();
		} catch (IllegalMesssageException expected) {
		}
	}
}
