package by.peltelin.fiscal.cheque.rest.request;

/**
 * A user-formed cheque or Z-report, sent to /documents/fiscal.
 */
public class FiscalUserDoc extends UserDoc {
}
