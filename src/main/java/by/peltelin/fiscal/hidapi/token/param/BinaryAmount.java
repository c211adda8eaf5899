package by.peltelin.fiscal.hidapi.token.param;

/**
 * An amount in the token's binary form: the three currency code bytes and
 * the six value bytes.
 */
public class BinaryAmount {
    private final byte[] currency;
    private final byte[] value;

    public BinaryAmount(byte[] currency, byte[] value) {
        this.currency = currency;
        this.value = value;
    }

    public byte[] getCurrency() {
        return currency;
    }

    public byte[] getValue() {
        return value;
    }
}
