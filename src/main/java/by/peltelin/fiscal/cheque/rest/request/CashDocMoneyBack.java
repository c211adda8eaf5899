/*
 * Adds no fields; CashDoc maps it to the "moneyback" type name.
 */
package by.peltelin.fiscal.cheque.rest.request;

public class CashDocMoneyBack extends Document {
}
