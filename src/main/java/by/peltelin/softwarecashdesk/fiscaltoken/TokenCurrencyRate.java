package by.peltelin.softwarecashdesk.fiscaltoken;

import java.math.BigDecimal;

/**
 * Rate of a currency registered on the token: rate is the price of units of the currency.
 */
public final class TokenCurrencyRate {
    private final String currencyKey;
    private final BigDecimal rate;
    private final int units;

    public TokenCurrencyRate(String currencyKey, BigDecimal rate, int units) {
        this.currencyKey = currencyKey;
        this.rate = rate;
        this.units = units;
    }

    public String getCurrencyKey() {
        return currencyKey;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public int getUnits() {
        return units;
    }
}
