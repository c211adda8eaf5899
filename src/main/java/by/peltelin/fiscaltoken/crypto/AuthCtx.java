package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

/**
 * One authentication protocol run by the terminal: each initSecContext call takes the token's
 * reply and returns the next message, until isDone gives the session keys K0 and K1.
 */
interface AuthCtx {
	void setPass(byte[] pass);

	void setRng(Rng r);

	void setUserId(int uid);

	byte[] initSecContext(byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException;

	boolean isDone();

	byte[] getK0();

	byte[] getK1();

	void clean();
}
