package by.peltelin.fiscal.hidapi.token.param;

/**
 * A currency rate in the token's binary form. Units, scale and unscaled value are four-byte
 * big-endian arrays; the rate is unscaledValue * 10^-scale per units of the currency.
 */
public class BinaryCurrencyRate {
    private final byte[] currency;
    private final byte[] unscaledValue;
    private final byte[] scale;
    private final byte[] units;

    public BinaryCurrencyRate(byte[] currency, byte[] unscaledValue, byte[] scale, byte[] units) {
        this.currency = currency;
        this.unscaledValue = unscaledValue;
        this.scale = scale;
        this.units = units;
    }

    public byte[] getCurrency() {
        return currency;
    }

    public byte[] getUnscaledValue() {
        return unscaledValue;
    }

    public byte[] getScale() {
        return scale;
    }

    public byte[] getUnits() {
        return units;
    }
}
