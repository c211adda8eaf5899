/*
 * Converts the protocol messages between engine objects and the flat byte layouts exchanged with
 * the device. Field sizes come from the level: at 128, Y_SIZE is 16, V_SIZE is 32 for each X and Y
 * field and T_SIZE is 8, so M2 is 80 bytes and M3 is 72. The wrap methods build outgoing bytes.
 * The unwrap overloads parse a slice given by pos and len, and the single-array forms use the
 * whole array.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM1;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;

import java.util.Arrays;

class AuthMsgFmt {
	private int level;
	private int Y_SIZE;
	private int V_SIZE;
	private int T_SIZE;
	AuthMsgFmt(int level) {
		this.level = level;
		Y_SIZE = level/8;
		V_SIZE = level/4;
		T_SIZE = 8;
	}
	
	final byte[] wrapM0(MsgM0 m0) throws IllegalMesssageException {
		return m0.getHelloA();
	}
	final MsgM0 unwrapM0(byte[] b) throws IllegalMesssageException {
		return unwrapM0(b, 0, b.length);
	}
	final MsgM0 unwrapM0(byte[] b, int pos, int len) throws IllegalMesssageException {
		// M0 is the raw slice, with no length check.
		return new MsgM0(Arrays.copyOfRange(b, pos, pos + len));
	}
	
	final byte[] wrapM1(MsgM1 m1) {
		// Arrays.copyOf truncates or zero-pads Yb to exactly Y_SIZE bytes.
		return Arrays.copyOf(m1.getYb(), Y_SIZE);
	}
	final MsgM1 unwrapM1(byte[] b) throws IllegalMesssageException {
		return unwrapM1(b, 0, b.length);
	}
	MsgM1 unwrapM1(byte[] b, int pos, int len) throws IllegalMesssageException {
		if (len != Y_SIZE) throw new IllegalMesssageException("Incorrect M1 Length. Excpected:" + Y_SIZE + " real:" + len + ".");
		// The length must equal Y_SIZE exactly, and an empty array is passed as the first MsgM1
		// argument.
		return new MsgM1(new byte[] {}, Arrays.copyOfRange(b, pos, pos + len) );
	}
	
	byte[] wrapM2(MsgM2 m2) throws IllegalMesssageException {
		// The layout is Ya, VaX, VaY at offsets 0, 16 and 48 for level 128; a shorter field leaves
		// trailing zeros in its slot.
		byte[] authData = new byte[Y_SIZE + V_SIZE + V_SIZE];
		System.arraycopy(m2.getYa(), 0, authData, 0, m2.getYa().length);
		System.arraycopy(m2.getVaX(), 0, authData, Y_SIZE, m2.getVaX().length);
		System.arraycopy(m2.getVaY(), 0, authData, Y_SIZE + V_SIZE, m2.getVaY().length);
		return authData;
	}
	final MsgM2 unwrapM2(byte[] b) throws IllegalMesssageException {
		return unwrapM2(b, 0, b.length);
	}
	final MsgM2 unwrapM2(byte[] b, int pos, int len) throws IllegalMesssageException {
		// len is not consulted; the fields are cut at fixed offsets from pos.
		byte[] yA = Arrays.copyOfRange(b, pos, Y_SIZE + pos);
		byte[] vAx = Arrays.copyOfRange(b, Y_SIZE + pos, Y_SIZE + pos + V_SIZE);
		byte[] vAy = Arrays.copyOfRange(b, Y_SIZE + pos + V_SIZE, Y_SIZE + pos + V_SIZE + V_SIZE);
		return new MsgM2(yA, vAx, vAy);
	}
	
	final byte[] wrapM3(MsgM3 m3) {
		byte[] res = new byte[V_SIZE + V_SIZE + T_SIZE];
		System.arraycopy(m3.getVbX(), 0, res, 0, m3.getVbX().length);
		System.arraycopy(m3.getVbY(), 0, res, V_SIZE, m3.getVbY().length);
		System.arraycopy(m3.getTb(), 0, res, V_SIZE + V_SIZE, m3.getTb().length);
		return res;
	}
	final MsgM3 unwrapM3(byte[] b) throws IllegalMesssageException {
		return unwrapM3(b, 0, b.length);
	}
	final MsgM3 unwrapM3(byte[] b, int pos, int len) throws IllegalMesssageException {
		// level/2 + 8 equals 2*V_SIZE + T_SIZE, 72 at level 128, so this check matches the three
		// fields copied below.
		if (len != level/2 + 8) throw new IllegalMesssageException("Incorrect M3 Length. Excpected:" + (level/2 + 8) + " real:" + len + ".");
		if (!(b.length >= pos + len)) throw new IllegalMesssageException("Input buffer to short. Excpected:" + (pos + len) + " real:" + b.length + ".");
		byte[] VbX = Arrays.copyOfRange(b, pos, V_SIZE + pos);
		byte[] VbY = Arrays.copyOfRange(b, V_SIZE + pos, V_SIZE + pos + V_SIZE);
		byte[] Tb = Arrays.copyOfRange(b, V_SIZE + pos + V_SIZE, V_SIZE + pos + V_SIZE + T_SIZE);
		return new MsgM3(VbX, VbY, Tb);
	}
	
	final byte[] wrapM4(MsgM4 m4) throws IllegalMesssageException {
		return m4.getTa();
	}

	final MsgM4 unwrapM4(byte[] b) throws IllegalMesssageException {
		return unwrapM4(b, 0, b.length);
	}
	final MsgM4 unwrapM4(byte[] b, int pos, int len) throws IllegalMesssageException {
		return new MsgM4(Arrays.copyOfRange(b, pos, pos + len));
	}
}
