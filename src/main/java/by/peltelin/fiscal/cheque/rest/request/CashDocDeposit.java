/*
 * Adds no fields; CashDoc maps it to the "deposit" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocDeposit extends Document {
}
