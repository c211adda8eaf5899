/*
 * Computes an 8-byte tag over a message under a stored key. Each full 16-byte block is XORed into
 * the state s and passed through BeltBlock.enc. update always keeps the last block buffered, even
 * when it is full, so getHmac can finish it with padding and a mask chosen by whether it was
 * complete. init must come first, since reset derives the mask source r from the key.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

public class BeltMac {

	public static final int SIZE = 8; 

	private int[] keyValue = new int[8];

	private int[] s = new int[4]; // hash block

    private int[] r = new int[4]; // temp r value

    private byte[] block = new byte[16]; // not full block value.

    int blockLen;

    public void init(BeltKey key) {

        key.copyEncoded(this.keyValue);
    
        reset();
    }

    public void reset() {
         
    	Arrays.fill(s, 0);
    	Arrays.fill(r, 0);
    	// r is the zero block passed through BeltBlock.enc with the key, and the final masks are
    	// built from its words.
    	BeltBlock.enc(r, keyValue);
    	Arrays.fill(block, (byte)0);
    	blockLen = 0;
    }

    public void clean() {
    	
        // r is left zero here rather than rederived, so init is needed before reuse.
        Arrays.fill(keyValue, 0);
        
        Arrays.fill(s, 0);
        Arrays.fill(r, 0);
        
        Arrays.fill(block, (byte)0);
    }

    private void doUpdate(byte[] in, int off) {

    	s[0] ^= IntsBytesCvt.bytesToInt(in, off + 0);
        s[1] ^= IntsBytesCvt.bytesToInt(in, off + 4);
        s[2] ^= IntsBytesCvt.bytesToInt(in, off + 8);
        s[3] ^= IntsBytesCvt.bytesToInt(in, off + 12);

        BeltBlock.enc(s, keyValue);
    }

    private void doFinalBlock() {

    	if (blockLen < 16) {

        	// A partial tail gets 0x80 then zeros: 5 bytes get 0x80 at index 5 and zeros from 6,
        	// and an empty message becomes 0x80 followed by 15 zeros.
        	block[blockLen] = (byte)0x80;
            blockLen++;

            if (blockLen < 16)
            	Arrays.fill(block, blockLen, 16, (byte)0);
             
            // A padded block takes the mask words r0^r3, r0, r1, r2, while a full block below
            // takes r1, r2, r3, r0^r1.
            s[0] = s[0] ^ IntsBytesCvt.bytesToInt(block, 0) ^ r[0] ^ r[3];
            s[1] = s[1] ^ IntsBytesCvt.bytesToInt(block, 4) ^ r[0];
            s[2] = s[2] ^ IntsBytesCvt.bytesToInt(block, 8) ^ r[1];
            s[3] = s[3] ^ IntsBytesCvt.bytesToInt(block, 12) ^ r[2];
        }
        else {
            s[0] = s[0] ^ IntsBytesCvt.bytesToInt(block, 0) ^ r[1];
            s[1] = s[1] ^ IntsBytesCvt.bytesToInt(block, 4) ^ r[2];
            s[2] = s[2] ^ IntsBytesCvt.bytesToInt(block, 8) ^ r[3];
            s[3] = s[3] ^ IntsBytesCvt.bytesToInt(block, 12) ^ r[0] ^ r[1];
        }

        BeltBlock.enc(s, keyValue);
    }
    
    public void update(byte[] in) {

        update(in, 0, in.length);
    }

    public void update(byte[] in, int pos, int len) {

        int inLen = len;

        // -- If current data at most this - stay at last portion block. --
        if (inLen <= 16 - blockLen)
        {
        	System.arraycopy(in, pos, block, blockLen, inLen);

            blockLen += inLen;

            return;
        }

        int NextBlocksOff;
        int NextBlocksLen;
        int LastBlockOff;
        int LastBlockLen;

        if (blockLen > 0)
        {
            int FirstBlockLen = 16 - blockLen;
        	System.arraycopy(in, pos, block, blockLen, FirstBlockLen);

            NextBlocksOff = pos + FirstBlockLen;
            // Parses as (inLen - FirstBlockLen) >> 4, since subtraction binds tighter than shift.
            NextBlocksLen = (inLen - FirstBlockLen >> 4) << 4;
           
            LastBlockOff = NextBlocksOff + NextBlocksLen;
            LastBlockLen = inLen - FirstBlockLen - NextBlocksLen;
        }
        else
        {
            NextBlocksOff = pos;
            NextBlocksLen = (inLen >> 4) << 4;
            LastBlockOff = NextBlocksOff + NextBlocksLen;

            LastBlockLen = inLen - NextBlocksLen;
        }

        // If len can be divided into exact by 128-Bits then go to previous block.
        if (LastBlockLen == 0 && NextBlocksLen > 0)
        {
            NextBlocksLen -= 16;
            LastBlockOff = NextBlocksOff + NextBlocksLen;
            LastBlockLen = 16;
        }

        // Process first block from previous data.
        if (blockLen > 0)
        {
            doUpdate(block, 0);
        }

        // Process many next blocks.
        for (int off = NextBlocksOff; off < LastBlockOff; off += 16)
        {
            doUpdate(in, off);
        }

        // Stay last block to next func call.
        blockLen = LastBlockLen;

        if (blockLen > 0)
        {
        	System.arraycopy(in, LastBlockOff, block, 0, blockLen);
        }
    }
    
    public byte[] getHmac() {
    	
    	byte[] hmac = new byte[SIZE];
    	
    	// The state is not reset, so a second call finalizes again over changed state; reset is
    	// needed before a new message.
    	doFinalBlock();
    	
    	IntsBytesCvt.copyIntsToBytes(s, hmac, SIZE);
        
        return hmac;
    }

    public boolean hmacEquals(byte[] h, int pos) {

        // The tag is computed, finishing the state, before the length check, and diff gathers
        // differences over all SIZE bytes instead of stopping at the first.
        byte[] hmac = getHmac();

        if (h.length - pos < SIZE)
        {
            return false;
        }

        int diff = 0;
        for (int i = 0; i < SIZE; i++)
        {
            diff |= hmac[i] ^ h[pos + i];
        }

        return diff == 0;
    }

    public void hmacCopy(byte[] to, int pos) {

        byte[] hmac = getHmac();
        // to needs SIZE bytes from pos.
        System.arraycopy(hmac, 0, to, pos, hmac.length);
    }
}
