/*
 * Maps a cash document to its FiscalDocumentType by testing the class of its payload. The checks
 * run in a fixed order and the first match wins, so a payload that is an instance of several of
 * these classes takes the earliest one. Any other payload raises IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDocDeposit;
import by.peltelin.fiscal.cheque.rest.request.CashDocMoneyBack;
import by.peltelin.fiscal.cheque.rest.request.CashDocRollback;
import by.peltelin.fiscal.cheque.rest.request.CashDocSale;
import by.peltelin.fiscal.cheque.rest.request.CashDocWithdraw;
import by.peltelin.fiscal.cheque.rest.request.CashDocZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;

final class FiscalDocumentTypeFactory {

	public FiscalDocumentType create(CashDoc cashDoc) {
		if (cashDoc.getDocument() instanceof CashDocSale) {
			return FiscalDocumentType.SALE_CHEQUE;
		} else if (cashDoc.getDocument() instanceof CashDocDeposit) {
			return FiscalDocumentType.DEPOSIT_CHEQUE;
		} else if (cashDoc.getDocument() instanceof CashDocWithdraw) {
			return FiscalDocumentType.WITHDRAW_CHEQUE;
		} else if (cashDoc.getDocument() instanceof CashDocMoneyBack) {
			return FiscalDocumentType.MONEYBACK_CHEQUE;
		} else if (cashDoc.getDocument() instanceof CashDocRollback) {
			return FiscalDocumentType.ROLLBACK_CHEQUE;
		} else if (cashDoc.getDocument() instanceof CashDocZReport) {
			return FiscalDocumentType.Z_REPORT;
		} else {
			// The message (Russian for "unknown document type") names the document's unique id.
			throw new IllegalStateException(String.format("Неизвестный тип документа %s",
			        cashDoc.getDocId().getUniqueId()));
		}
	}

}
