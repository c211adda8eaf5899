package by.peltelin.fiscal.hidapi.token.param;

/**
 * What registering a sale cancellation sends: the cancelled amount, the number of corrections as
 * a four-byte big-endian array and the corrections sum.
 */
public class CancellationParam {
    private final BinaryAmount amount;
    private final byte[] correctionsCount;
    private final byte[] correctionsSum;

    public CancellationParam(BinaryAmount amount, byte[] correctionsCount, byte[] correctionsSum) {
        this.amount = amount;
        this.correctionsCount = correctionsCount;
        this.correctionsSum = correctionsSum;
    }

    public BinaryAmount getAmount() {
        return amount;
    }

    public byte[] getCorrectionsCount() {
        return correctionsCount;
    }

    public byte[] getCorrectionsSum() {
        return correctionsSum;
    }
}
