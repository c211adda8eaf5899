/*
 * Round-trips amounts and currency rates between the app's values and their BinaryCodec forms. It
 * also checks the byte layout of a cheque header and how documentType reads the kind from a
 * header's first byte.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.Amount;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BinaryCodecTest {

    @Test
    public void negativeAmountSurvivesTheTokenForm() throws Exception {
        // The amount goes to the token form and back; the sign, scale and currency key must
        // survive.
        Amount amount = BinaryCodec.amount(BinaryCodec.amount(new Amount("BY", new BigDecimal("-1234567.89"))));
        assertEquals("BY", amount.getCurrencyKey());
        assertEquals(new BigDecimal("-1234567.89"), amount.getValue());
    }

    @Test
    public void rateSurvivesTheTokenForm() throws Exception {
        BinaryCurrencyRate binary = BinaryCodec.rate(new TokenCurrencyRate("USD", new BigDecimal("3.2145"), 100));
        // 3.2145 unscaled is 32145, which is 0x7D91 (0x7D·256 + 0x91 = 32000 + 145), written as
        // four big-endian bytes.
        assertArrayEquals(new byte[] {0, 0, 0x7D, (byte) 0x91}, binary.getUnscaledValue());
        TokenCurrencyRate rate = BinaryCodec.rate(binary);
        assertEquals(new BigDecimal("3.2145"), rate.getRate());
        assertEquals(100, rate.getUnits());
        assertEquals("USD", rate.getCurrencyKey());
    }

    @Test
    public void chequeHeaderIsKindNumberAndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2025, Calendar.DECEMBER, 31, 23, 59, 1);
        byte[] header = BinaryCodec.chequeHeader(new Withdraw(new Cheque.Header(0x010203, calendar.getTime())));
        // The kind byte is 3, then the number 0x010203 in four big-endian bytes, then month 12,
        // day 31, two-digit year 25, hour, minute and second.
        assertArrayEquals(new byte[] {3, 0, 1, 2, 3, 12, 31, 25, 23, 59, 1}, header);
        assertEquals(FiscalDocumentType.WITHDRAW_CHEQUE, BinaryCodec.documentType(header));
    }

    @Test
    public void unknownKindByteNamesNoDocumentType() {
        // Unknown kind bytes, 7 and 0 among them, give null rather than an exception.
        assertNull(BinaryCodec.documentType(new byte[] {7}));
        assertNull(BinaryCodec.documentType(new byte[] {0}));
    }
}
