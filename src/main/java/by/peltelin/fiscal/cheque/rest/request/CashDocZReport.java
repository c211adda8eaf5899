/*
 * Adds no fields; CashDoc maps it to the "zreport" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocZReport extends Document {
}
