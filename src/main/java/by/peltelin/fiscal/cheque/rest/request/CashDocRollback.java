/*
 * Adds no fields; CashDoc maps it to the "rollback" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocRollback extends Document {
}
