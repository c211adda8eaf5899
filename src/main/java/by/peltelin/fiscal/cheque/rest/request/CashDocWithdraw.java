/*
 * Adds no fields; CashDoc maps it to the "withdraw" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocWithdraw extends Document {
}
