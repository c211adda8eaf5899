package by.peltelin.fiscal.hidapi.token.param;

import java.util.List;

/**
 * What opening a shift sends: the date, the UNP and the cash register id as four-byte big-endian
 * arrays, and the registered currency rates, which may be null.
 */
public class OpenShiftParam {
    private final byte[] date;
    private final byte[] unp;
    private final byte[] cashRegisterId;
    private final List<BinaryCurrencyRate> rates;

    public OpenShiftParam(byte[] date, byte[] unp, byte[] cashRegisterId, List<BinaryCurrencyRate> rates) {
        this.date = date;
        this.unp = unp;
        this.cashRegisterId = cashRegisterId;
        this.rates = rates;
    }

    public byte[] getDate() {
        return date;
    }

    public byte[] getUnp() {
        return unp;
    }

    public byte[] getCashRegisterId() {
        return cashRegisterId;
    }

    public List<BinaryCurrencyRate> getRates() {
        return rates;
    }
}
