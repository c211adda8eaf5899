package by.peltelin.fiscal.hidapi.token;

public interface ITokenQDocument extends ITokenDocument {
    /**
     * Values for getType. The short TokenDocumentTemplate constructor uses 0, that is
     * TYPE_GENERAL.
     */
    int TYPE_GENERAL = 0;
    int TYPE_RECEIPT = 1;
    int TYPE_ZREPORT = 2;

    /**
     * Get document type.
     *
     * @return document type
     */
    int getType();
}
