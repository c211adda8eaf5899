package by.peltelin.softwarecashdesk.fiscaltoken;

import java.math.BigDecimal;

/**
 * A sum of money in one currency, the currency named by its key (e.g. "BYN").
 */
public final class Amount {
    private final String currencyKey;
    private final BigDecimal value;

    public Amount(String currencyKey, BigDecimal value) {
        this.currencyKey = currencyKey;
        this.value = value;
    }

    public String getCurrencyKey() {
        return currencyKey;
    }

    public BigDecimal getValue() {
        return value;
    }
}
