package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * @deprecated use {@link
 *             by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque} or
 *             {@link by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport}
 */
@Deprecated
public interface FiscalDocument extends TokenDocument {

    /**
     * Which FiscalDocumentType this deprecated document represents.
     */
    FiscalDocumentType getType();

    long getCryptoCounter();
}
