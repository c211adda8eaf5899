/*
 * Document tagged with a type code; it copies the field values of a TokenDocument at construction,
 * so the arrays are shared with that document, not duplicated.
 */
package by.peltelin.fiscal.hidapi.token;

class TokenQDocument implements ITokenQDocument {
    private final int type;
    private final byte[] id;
    private final byte[] document;
    private final byte[] sign;
    private final long counter;
    private final byte[] date;

    /**
     * Stores type as given, without checking it against TYPE_GENERAL, TYPE_RECEIPT or
     * TYPE_ZREPORT.
     */
    public TokenQDocument(int type, TokenDocument document) {
        this.type = type;
        this.id = document.getId();
        this.document = document.getDocument();
        this.sign = document.getSign();
        this.counter = document.getCounter();
        this.date = document.getDate();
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
    public int getType() {
        return type;
    }

    @Override
    public byte[] getDate() {
        return date;
    }
}
