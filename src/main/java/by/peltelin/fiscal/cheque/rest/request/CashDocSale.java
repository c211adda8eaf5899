/*
 * Adds no fields; CashDoc maps it to the "sale" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocSale extends Document {
}
