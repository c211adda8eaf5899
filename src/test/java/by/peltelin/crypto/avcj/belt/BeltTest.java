/*
 * Checks the Belt block cipher, counter mode, MAC, hash and key repetition against fixed expected
 * outputs, with every input cut from the table BeltBlock.H through h. For block calls, keys go
 * through BeltKey.copyEncoded into eight ints, while the mode objects take a BeltKey in init. The
 * MAC and hash objects are reused within a test: the MAC after reset, the hash across successive
 * getDigest calls with no reset.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The test vectors of STB 34.101.31, appendix A; their inputs are slices of the table H.
 */
public class BeltTest {

	/**
	 * Returns a fresh copy of BeltBlock.H from index from up to but not including to, so the
	 * cipher may overwrite it in place; h(128, 160), for example, is a 32-byte key.
	 */
	private static byte[] h(int from, int to) {
		return Arrays.copyOfRange(BeltBlock.H, from, to);
	}

	private static String hex(byte[] b) {
		return HexBytesCvt.bytes2Hex(b);
	}

	/**
	 * Gives the eight-int form that BeltBlock.enc and dec take, filled by BeltKey.copyEncoded into
	 * a new array.
	 */
	private static int[] key(byte[] k) {
		int[] res = new int[8];
		new BeltKey(k).copyEncoded(res);
		return res;
	}

	@Test
	public void blockEncryptsAndDecrypts() {
		byte[] block = h(0, 16);
		// enc works in place, so block itself holds the result; decrypting it with the same key
		// must give back the original slice.
		BeltBlock.enc(block, key(h(128, 160)));
		assertEquals("69CCA1C93557C9E3D66BC3E0FA88FA6E", hex(block));
		BeltBlock.dec(block, key(h(128, 160)));
		assertArrayEquals(h(0, 16), block);

		block = h(64, 80);
		BeltBlock.dec(block, key(h(160, 192)));
		assertEquals("0DC5300600CAB840B38448E5E993F421", hex(block));
	}

	@Test
	public void ctrGammaRunsAcrossUpdates() {
		BeltCTR ctr = new BeltCTR();
		ctr.init(new BeltKey(h(128, 160)));
		ctr.reset(h(192, 208));
		byte[] data = h(0, 48);
		// Splitting 48 bytes as 15, 7 and 26 makes the first two updates end inside a block, so
		// the expected gamma holds only if the position is kept between calls.
		ctr.update(data, 0, 15);
		ctr.update(data, 15, 7);
		ctr.update(data, 22, 26);
		assertEquals("52C9AF96FF50F64435FC43DEF56BD797D5B5B1FF79FB41257AB9CDF6E63E81F8"
				+ "F00341473EAE409833622DE05213773A", hex(data));
	}

	@Test
	public void macOfPartialAndFullLastBlocks() {
		BeltMac mac = new BeltMac();
		mac.init(new BeltKey(h(128, 160)));
		// 13 bytes leave a partial last block, while 27 + 21 = 48 bytes are three whole blocks fed
		// across a block boundary.
		mac.update(h(0, 13));
		assertEquals("7260DA60138F96C9", hex(mac.getHmac()));

		mac.reset();
		mac.update(h(0, 27));
		mac.update(h(27, 48));
		assertEquals("2DAB59771B4B16D0", hex(mac.getHmac()));
	}

	@Test
	public void hashOfShortExactAndSplitInput() {
		BeltMD md = new BeltMD();
		md.update(h(0, 13));
		assertEquals("ABEF9725D4C5A83597A367D14494CC2542F20F659DDFECC961A3EC550CBA8C75", hex(md.getDigest()));
		// The second and third expected digests assume that getDigest leaves md ready for a new
		// message: 32 bytes are exactly two blocks and 11 + 37 splits 48 bytes.
		md.update(h(0, 32));
		assertEquals("749E4C3653AECE5E48DB4761227742EB6DBE13F4A80F7BEFF1A9CF8D10EE7786", hex(md.getDigest()));
		md.update(h(0, 11));
		md.update(h(11, 48));
		assertEquals("9D02EE446FB6A29FE5C982D4B13AF9D3E90861BC4CEF27CF306BFB0B174A154A", hex(md.getDigest()));
	}

	@Test
	public void keyRepetitionToEachLength() {
		// A 12-byte level whose first byte is 1 and the rest zero; the same key, level and header
		// give 16, 24 and 32 bytes for 128, 192 and 256.
		byte[] level = new byte[12];
		level[0] = 1;
		assertEquals("6BBBC2336670D31AB83DAA90D52C0541", hex(BeltKeyRep.rep(h(128, 160), level, h(32, 48), 128)));
		assertEquals("9A2532A18CBAF145398D5A95FEEA6C825B9C197156A00275",
				hex(BeltKeyRep.rep(h(128, 160), level, h(32, 48), 192)));
		assertEquals("76E166E6AB21256B6739397B672B879614B81CF05955FC3AB09343A745C48F77",
				hex(BeltKeyRep.rep(h(128, 160), level, h(32, 48), 256)));
	}
}
