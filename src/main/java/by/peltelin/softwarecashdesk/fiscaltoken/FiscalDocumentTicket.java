package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * @deprecated use {@link TokenDocumentTicket}
 */
@Deprecated
public interface FiscalDocumentTicket extends TokenDocumentTicket {
}
