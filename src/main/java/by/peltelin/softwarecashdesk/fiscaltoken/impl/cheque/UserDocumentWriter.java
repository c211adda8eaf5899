/*
 * Writes a user-formed document to a fiscal token as one transaction on the token. writeAttributes
 * opens it with begin, write appends data with append, and flush closes it with release and
 * returns the result as a hex string. All of these use the single token passed to the constructor.
 * writeCashDeskState calls the token on its own, outside the begin, append and release calls.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.ITokenQDocument;
import by.peltelin.fiscal.hidapi.token.TokenDocumentTemplate;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.CustomDocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.IOException;

public final class UserDocumentWriter implements Document {
    private final IHidFiscalToken token;
    /**
     * @param token фискальный накопитель
     */
    public UserDocumentWriter(IHidFiscalToken token) {
        this.token = token;
    }

    /**
     * The attribute subtype picks the document template. For example, a cheque numbered 15 gives a
     * receipt template with 15 in the second argument and 0 in the third. A report numbered 15
     * gives a Z-report template with 0 in the second argument and 15 in the third. The token's
     * checked exceptions pass up unwrapped from this method, unlike in the other methods.
     */
    public UserDocumentWriter writeAttributes(DocumentAttributes attributes) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        if (attributes instanceof CustomDocumentAttributes) {
            CustomDocumentAttributes customAttributes = (CustomDocumentAttributes)attributes;
            // Custom documents use the date-only template constructor, so no type or number is
            // passed.
            token.beginQTransaction(new TokenDocumentTemplate(toDate(customAttributes.getDate())));
        } else if (attributes instanceof ChequeAttributes) {
            ChequeAttributes chequeAttributes = (ChequeAttributes)attributes;
            token.beginQTransaction(new TokenDocumentTemplate(ITokenQDocument.TYPE_RECEIPT, chequeAttributes.getNumber(), 0, toDate(chequeAttributes.getDate())));
        } else if (attributes instanceof ReportAttributes) {
            ReportAttributes reportAttributes = (ReportAttributes)attributes;
            token.beginQTransaction(new TokenDocumentTemplate(ITokenQDocument.TYPE_ZREPORT, 0L, reportAttributes.getNumber(), toDate(reportAttributes.getDate())));
        } else {
            // A null argument also ends up here, because instanceof is false for null.
            throw new IllegalStateException("Неподдерживаемые атрибуты документа");
        }
        return this;
    }

    public String flush() throws IOException, TokenException, UnpluggedTokenException {
        try {
            // The bytes returned when the transaction is released are hex-encoded, and that string
            // becomes the result of flush.
            return TokenUtil.bytesToHex(token.releaseQTransaction());
        } catch (FiscalTokenException e) {
            // Token errors are rewrapped with the same error code, so callers can still branch on
            // the device's code.
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }
    /**
     * @param value data to be written
     */
    @Override
    public void write(byte[] value) throws IOException, UnpluggedTokenException, TokenException {
        // Null or empty data is rejected before the token is called, so nothing is appended.
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Данные документа обязательны для заполнения");
        }
        try {
            token.appendQTransaction(value);
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }
    /**
     * @param cashDeskState состояние программной кассы
     */
    public void writeCashDeskState(byte[] cashDeskState) throws IOException, UnpluggedTokenException, TokenException {
        // The same emptiness check as in write, done before the token is called.
        if (cashDeskState == null || cashDeskState.length == 0) {
            throw new IllegalArgumentException("Cостояние программной кассы обязательно для заполнения");
        }

        try {
            token.writeCashDeskState(cashDeskState);
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }
    /**
     * Дата документа в порядке: месяц, день, год, час, минута, секунда.
     */
    private byte[] toDate(DocumentDate date) {
        return new byte[] {
                (byte)date.getMonth(),
                (byte)date.getDay(),
                (byte)date.getYear(),
                (byte)date.getHour(),
                (byte)date.getMinute(),
                (byte)date.getSecond()
        };
    }
}
