package by.peltelin.crypto.avcj.bake;

/**
 * A protocol message that is malformed, too long or out of place.
 */
public class IllegalMesssageException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalMesssageException(String message) {
		super(message);
	}
}
