/*
 * Computes a 32-byte digest over input taken in 32-byte blocks. update buffers bytes in
 * incompleteBlock and runs doUpdateBlock on each full block. That step feeds the block and the
 * chaining value h through BeltSigma.S1 and S2, XORs the S1 result into the sum s, and the caller
 * then advances the 128-bit bit count in length. copyDigest processes any zero-padded tail,
 * compresses length, s and h into the output, then resets, so each digest ends the message.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

public class BeltMD implements Cloneable {
    
	/**
	 * Starting chaining value, loaded into h by reset.
	 */
	private static final byte[] BELT_H_INIT = {
		(byte) 0xB1,(byte) 0x94,(byte) 0xBA,(byte) 0xC8,(byte) 0x0A,(byte) 0x08,(byte) 0xF5,(byte) 0x3B,
		(byte) 0x36,(byte) 0x6D,(byte) 0x00,(byte) 0x8E,(byte) 0x58,(byte) 0x4A,(byte) 0x5D,(byte) 0xE4,
		(byte) 0x85,(byte) 0x04,(byte) 0xFA,(byte) 0x9D,(byte) 0x1B,(byte) 0xB6,(byte) 0xC7,(byte) 0xAC,
		(byte) 0x25,(byte) 0x2E,(byte) 0x72,(byte) 0xC2,(byte) 0x02,(byte) 0xFD,(byte) 0xCE,(byte) 0x0D
	};	    
	 
	public static final int DIGEST_SIZE = 32;
	public static final int BLOCK_SIZE = 32;
	     
    private int[] h;
    private int[] s;
    /**
     * Bit count of processed data as four 32-bit words, least significant first.
     */
    private int[] length;
    private byte[] incompleteBlock;
    private int incompleteBlockLen;
    	
    public BeltMD() {    	    	
        h = new int[8];
        s = new int[4];
        length = new int[4];
        incompleteBlock = new byte[BLOCK_SIZE];
        
        reset();
    }
    
    /**
     * Clones every array so the copy and the source then hash independently from the same point.
     */
    public BeltMD(BeltMD beltMD)  {
    	h = beltMD.h.clone();
    	s = beltMD.s.clone();
    	length = beltMD.length.clone();
    	incompleteBlock = beltMD.incompleteBlock.clone();
    	incompleteBlockLen = beltMD.incompleteBlockLen;
    } 

    private final void add(int len) {
        // Adds len bits with carry: length[0] = 0xFFFFFF00 plus 256 gives newLSW = 0x100000000, so
        // length[0] becomes 0 and length[1] gains 1, rippling further only when a word wraps to
        // zero.
        long newLSW = (len & 0xFFFFFFFFL) + (length[0] & 0xFFFFFFFFL);
        length[0] = (int) newLSW;
        if (newLSW > 0xFFFFFFFFL) {
            if (++length[1] == 0) {
                if (++length[2] == 0) {
                    ++length[3];
                }
            }
        }
    }
    
    private final void doUpdateBlock(byte[] x) {
        int[] xh = new int[8 * 2];
        int[] t1 = new int[4];
        
        IntsBytesCvt.copyBytesToInts(x, xh, 0, 8);
        // xh holds the block words followed by the current h words; S2 writes the new h.
        System.arraycopy(h, 0, xh, 8, 8);

        BeltSigma.S1(xh, t1);
        
        s[0] ^= t1[0];
        s[1] ^= t1[1];
        s[2] ^= t1[2];
        s[3] ^= t1[3];
            
        BeltSigma.S2(xh, t1, h);
        
        Arrays.fill(xh, 0);
        Arrays.fill(t1, 0);
    }
    
    private final void doUpdateFinalBlock(byte[] y) {
    	
    	int[] a = new int[8 * 2];
    	int[] r = new int[8];
    	
        if (incompleteBlockLen > 0) {    
        	
        	// The tail is zero-padded to 32 bytes but counted at its real size, so 5 bytes add 40
        	// bits; an empty tail adds no block.
        	Arrays.fill(incompleteBlock, incompleteBlockLen, BLOCK_SIZE, (byte)0);        
            doUpdateBlock(incompleteBlock);
            add(incompleteBlockLen << 3);
        }
        
        // The final input is length, then s, then h, 16 words in all; h itself is not changed
        // here.
        a[0] = length[0];
        a[1] = length[1];
        a[2] = length[2];
        a[3] = length[3];        

        a[4] = s[0];
        a[5] = s[1];
        a[6] = s[2];
        a[7] = s[3];
            
        a[8] = h[0];
        a[9] = h[1];
        a[10] = h[2];
        a[11] = h[3];
        a[12] = h[4];
        a[13] = h[5];
        a[14] = h[6];
        a[15] = h[7];
            
        int[] t1 = new int[4];
            
        BeltSigma.S1(a, t1);
        BeltSigma.S2(a, t1, r);
        BeltBlock.copyIntsToBytes(r, y);
        
        Arrays.fill(a, 0);
        Arrays.fill(r, 0);
        Arrays.fill(t1, 0);
    }
    
    public final byte[] getDigest() {    	
    	byte[] y = new byte[DIGEST_SIZE];
    	copyDigest(y);
    	
    	return y;
    }

    public final void copyDigest(byte[] to) {    	  	
    	doUpdateFinalBlock(to);
    	// Taking a digest ends the message, and the state returns to its start.
    	reset();
    }

    public final void reset() {  
    	Arrays.fill(s, 0);
    	Arrays.fill(length, 0);    	    	
    	Arrays.fill(incompleteBlock, (byte)0);
    	incompleteBlockLen = 0;
    	//h: init
    	BeltBlock.copyBytesToInts(BELT_H_INIT, h);
    }

    public final void update(byte c) {

        if (incompleteBlockLen < BLOCK_SIZE)
        	incompleteBlock[incompleteBlockLen++] = c;
        
        // A block is processed as soon as it fills, so between calls incompleteBlockLen stays
        // below 32.
        if(incompleteBlockLen == BLOCK_SIZE) {
        	doUpdateBlock(incompleteBlock);
        	add(BLOCK_SIZE * 8);
        	incompleteBlockLen = 0;
        }        
    }
    
    public final void update(byte[] input) {

    	update(input, 0, input.length);
    }
    
    public final void update(byte[] input, int offset, int len) {

        if (incompleteBlockLen > 0)
        {
            // Input that exactly fills the buffer takes the else path and is processed at once.
            if ((incompleteBlockLen + len) < BLOCK_SIZE)
            {
                System.arraycopy(input, offset, incompleteBlock, incompleteBlockLen, len);
                
                incompleteBlockLen += len;
                
                return;
            }
            else
            {
                // Example: with 10 bytes buffered and len 60, 22 bytes complete the block, the
                // loop takes 32 more, and 6 stay buffered.
                System.arraycopy(input, offset, incompleteBlock, incompleteBlockLen, BLOCK_SIZE - incompleteBlockLen);

                offset += BLOCK_SIZE - incompleteBlockLen;
                len -= BLOCK_SIZE - incompleteBlockLen;
                
                doUpdateBlock(incompleteBlock);
                
                add(BLOCK_SIZE * 8);
            }
        }
        
        while (len >= BLOCK_SIZE) {
            
            System.arraycopy(input, offset, incompleteBlock, 0, BLOCK_SIZE);
            doUpdateBlock(incompleteBlock);
            add(BLOCK_SIZE * 8);
            offset += BLOCK_SIZE;
            len -= BLOCK_SIZE;
        }
        
        incompleteBlockLen = len;
        System.arraycopy(input, offset, incompleteBlock, 0, incompleteBlockLen);
    }
}
