package by.peltelin.fiscal.hidapi.token;

/**
 * A signature made by the token and the value of its sign counter after signing.
 */
public class SignResult {
    private final byte[] sign;
    private final long counter;

    public SignResult(byte[] sign, long counter) {
        this.sign = sign;
        this.counter = counter;
    }

    public byte[] getSign() {
        return sign;
    }

    public long getCounter() {
        return counter;
    }
}
