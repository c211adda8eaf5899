/*
 * Frames authentication data as a login command: a user id byte, a sub-command byte, a one-byte
 * length and then the data, which is why authData is limited to 255 bytes.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;

class LoginCmd {
	private byte userId;
	private byte subCmd;
	private byte[] data;
	
	LoginCmd(int uid, byte sub, byte[] authData) throws IllegalMesssageException {
		int mlen = authData.length;
		if (mlen > 255) {
			throw new IllegalMesssageException("Error. Can't make login command. The authData is too long " + mlen + " bytes.");
		}
		userId = (byte)uid;
		subCmd = sub;
		data = new byte[mlen + 3];
		data[0] = userId;
		data[1] = subCmd;
		data[2] = (byte)mlen;
		System.arraycopy(authData, 0, data, 3, mlen);
	}
	LoginCmd(byte[] cmdData, int pos, int len) throws IllegalMesssageException {
		if (len < 3) {
			throw new IllegalMesssageException("Error. Incorrect LoginCmd Length. Excpected: more then 3, real: " + len + ".");
		}
		userId = cmdData[pos];
		subCmd = cmdData[pos + 1];
		data = new byte[len];
		System.arraycopy(cmdData, pos, data, 0, len);
	}
	
	int getUserId() {
		return userId;
	}
	
	/**
	 * Returns everything after the 3-byte header, sized from the stored array rather than the
	 * length byte; for an 80-byte M2 the command is 83 bytes and this returns 80.
	 */
	byte[] getAuthData() {
		byte[] res = new byte[data.length - 3];
		System.arraycopy(data, 3, res, 0, data.length - 3);
		return res;
	}
	byte[] getData() {
		return data;
	}
}
