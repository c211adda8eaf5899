/*
 * Immutable holder for a signed token document: id, data, signature, sign counter and an optional
 * date. Arrays are stored and returned by reference, so callers share them with the holder.
 */
package by.peltelin.fiscal.hidapi.token;

class TokenDocument implements ITokenDocument {
    private final byte[] id;
    private final byte[] document;
    private final byte[] sign;
    private final long counter;
    private final byte[] date;

    /**
     * Used for documents without a date; getDate then returns null.
     */
    public TokenDocument(byte[] id, byte[] document, byte[] sign, long counter) {
        this(id, document, sign, counter, null);
    }

    public TokenDocument(byte[] id, byte[] document, byte[] sign, long counter, byte[] date) {
        this.id = id;
        this.document = document;
        this.sign = sign;
        this.counter = counter;
        this.date = date;
    }

    @Override
    public byte[] getId() {
        return id;
    }

    @Override
    public byte[] getDocument() {
        return document;
    }

    @Override
    public byte[] getSign() {
        return sign;
    }

    @Override
    public long getCounter() {
        return counter;
    }

    @Override
    public byte[] getDate() {
        return date;
    }
}
