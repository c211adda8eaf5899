/*
 * Lists six document kinds: five cheque kinds and a Z report.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public enum FiscalDocumentType {
    SALE_CHEQUE,
    DEPOSIT_CHEQUE,
    WITHDRAW_CHEQUE,
    MONEYBACK_CHEQUE,
    ROLLBACK_CHEQUE,
    Z_REPORT
}
