package by.peltelin.crypto.avcj.bake;

/**
 * The peers' passwords differ: the key confirmation of the handshake failed.
 */
public class IncorrectPinException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectPinException(String message) {
		super(message);
	}
}
