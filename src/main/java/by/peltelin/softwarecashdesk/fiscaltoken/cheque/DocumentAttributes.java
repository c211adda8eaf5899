package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

/**
 * Реквизиты документа.
 */
public interface DocumentAttributes {
}
