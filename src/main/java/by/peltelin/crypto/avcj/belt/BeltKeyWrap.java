/*
 * Wraps one array, or two arrays joined, under a stored key. The data is followed by the 16-byte
 * IV, then 2n rounds each run the XOR of the leading blocks through BeltBlock.enc into the last
 * block, add the round counter and rotate the buffer left by one block. The Wrap overloads
 * allocate len + 16 bytes, while WrapTo writes the same result into the caller's array; a null
 * second array means none.
 */
package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

public class BeltKeyWrap {

    public static final int IV_SIZE = 16;
    
    private final int[] keyValue = new int[8];

    private final byte[] ivValue = new byte[IV_SIZE];

    public final void init(BeltKey key, byte[] iv) {

        key.copyEncoded(keyValue);

        System.arraycopy(iv, 0, ivValue, 0, IV_SIZE);
    }
    
    public final byte[] Wrap(byte[] x) {

        return Wrap(x, null);
    }

    public final void WrapTo(byte[] x, byte[] dest, int destPos) {

        WrapTo(x, null, dest, destPos);
    }

    public final byte[] Wrap(byte[] x1, byte[] x2) {

        int len = x1.length + (x2 == null ? 0 : x2.length);

        byte[] res = new byte[len + 16];

        WrapTo(x1, x2, res, 0);

        return res;
    }

    public final void WrapTo(byte[] x1, byte[] x2, byte[] dest, int destPos) {

        int len = x1.length + (x2 == null ? 0 : x2.length);

        byte[] res = new byte[len + 16];
        // n counts the 16-byte blocks of data plus IV; 32 data bytes give n = 3 and six rounds.
        int n = (len + 16 - 1) / 16 + 1;

        System.arraycopy(x1, 0, res, 0, x1.length);

        if (x2 != null) {
            System.arraycopy(x2, 0, res, x1.length, x2.length);
		}
        
        System.arraycopy(ivValue, 0, res, len, IV_SIZE);

        byte[] s = new byte[16];
        byte[] t = new byte[16];
        
        for (int j = 1; j <= n * 2; j++) {

            Arrays.fill(s, (byte) 0);

            for (int i = 0; i < n - 1 ; i++) {
            	int kr = i * 16;
            	
            	for (int ks = 0; ks < 16; kr++, ks++)
                    s[ks] ^= res[kr];
            }

            // t keeps the XOR from before BeltBlock.enc changes s, and becomes the new last block
            // after the shift.
            System.arraycopy(s, 0, t, 0, 16);
            
            BeltBlock.enc(s, keyValue);

            int kr = len;
            for (int ks = 0; ks < 16; kr++, ks++)
            	res[kr] ^= s[ks];

            res[len] ^= (byte)j;
            res[len + 1] ^= (byte)(j >>> 8);
            res[len + 2] ^= (byte)(j >>> 16);
            res[len + 3] ^= (byte)(j >>> 24);

            System.arraycopy(res, 16, res, 0, len);
            System.arraycopy(t, 0, res, len, 16);
        }
        
        // dest needs len + 16 bytes from destPos.
        System.arraycopy(res, 0, dest, destPos, res.length);
    }

    public final void clean() {
    	Arrays.fill(keyValue, 0);
    }
}
