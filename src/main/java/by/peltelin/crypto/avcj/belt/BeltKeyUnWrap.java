/*
 * Reverses BeltKeyWrap: init stores the key words and the expected 16-byte IV. UnWrapTo then runs
 * the wrap rounds backwards on a copy of the input, counting j down from 2n to 1. The last 16
 * bytes must then equal the stored IV, and only then is the rest copied out and true returned. The
 * UnWrap overloads allocate the output and turn a failed check into null.
 */
package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

public class BeltKeyUnWrap {

	public static final int IV_SIZE = 16;
	
	private final int[] keyValue = new int[8];

    private final byte[] ivValue = new byte[IV_SIZE];

    public final void init(BeltKey key, byte[] iv) {

        key.copyEncoded(keyValue);

        System.arraycopy(iv, 0, ivValue, 0, IV_SIZE);
    }
    
    public final void clean() {
    	// Only the key words are wiped and ivValue keeps its bytes, so init must run again before
    	// further use.
    	Arrays.fill(keyValue, 0);
    }
	
	public final boolean UnWrapTo(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) {
        // Fewer than 32 bytes is rejected; for example 48 bytes gives n = 3 blocks and six rounds
        // below.
        if (srcLen < 2 * 16 )
        	return false;

        byte[] r = new byte[srcLen];
        int n = (srcLen + 16 - 1) / 16;

        System.arraycopy(src, srcPos, r, 0, srcLen);

        byte[] s = new byte[16];
        
        for (int j = n * 2; j >= 1; j--)
        {
            System.arraycopy(r, srcLen - 16, s, 0, 16); // S = last block
            
            // rotate r right by one block, last block moves to the front
            System.arraycopy(r, 0, r, 16, srcLen - 16);
            System.arraycopy(s, 0, r, 0, 16);
            
            BeltBlock.enc(s, keyValue);

            int kr = srcLen - 16;
            
            for (int ks = 0; ks < 16; kr++, ks++)
                r[kr] ^= s[ks];

            // last block ^= little-endian round counter
            r[srcLen - 16] ^= (byte)j;
            // The counter is XORed little-endian into the first four bytes of the last block; for
            // j = 6 only the first byte changes, by 0x06.
            r[srcLen - 16 + 1] ^= (byte)(j >>> 8);
            r[srcLen - 16 + 2] ^= (byte)(j >>> 16);
            r[srcLen - 16 + 3] ^= (byte)(j >>> 24);
            
            for (int i = 1; i < n - 1; i++) {
            	kr = i * 16;
            	
            	for (int ks = 0; ks < 16; kr++, ks++)
            		r[ks] ^= r[kr];
            }            
        }

        int j,k;
        for (j = 0, k=srcLen - 16; j < IV_SIZE; j++, k++)
        {
            if (r[k] != ivValue[j])
                return false;
        }

        System.arraycopy(r, 0, dest, destPos, srcLen - 16);

        return true;
    }

    public final byte[] UnWrap(byte[] src, int srcPos, int len) {
        
        // A len below 16 makes this size negative and throws before UnWrapTo runs; a len from 16
        // to 31 returns null.
        byte[] y = new byte[len - 16];
        if (UnWrapTo(src, srcPos, len, y, 0))
            return y;
        else
            return null;
    }

    public final byte[] UnWrap(byte[] x) {
        
        byte[] y = new byte[x.length - 16];
        if (UnWrapTo(x, 0, x.length, y, 0))
            return y;
        else
            return null;
    }
}
