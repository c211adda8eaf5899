/*
 * Converts the fiscal memory's values (dates, unsigned ints, sums, currency keys, amounts,
 * currency rates and cheque headers) between the app's types and the byte forms the token's
 * parameter classes hold. Encoding mostly goes through Convert, while sums, currency keys and
 * rates are decoded here by hand and must stay the exact reverse of Convert's layouts. The kind
 * code in a cheque header and the one documentType reads are both tied to FiscalDocumentType's
 * order, so reordering that enum changes the codes on both sides.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.Amount;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Turns the token-managed fiscal memory's values into the token's binary forms and back, through
 * Convert. The first byte of a cheque the token forms names its kind: FiscalDocumentType's
 * position plus one.
 */
public final class BinaryCodec {
    /**
     * Width passed to Convert.stringToBytes when a currency key is encoded.
     */
    private static final int CURRENCY_LENGTH = 3;
    /**
     * Width that sum(byte[]) checks: five bytes of whole units plus one byte of hundredths.
     */
    private static final int SUM_LENGTH = 6;

    /**
     * Only static members; never instantiated.
     */
    private BinaryCodec() { }

    public static byte[] date(Date date) {
        return Convert.dateToBytes(date);
    }

    public static byte[] unsignedInt(long value) {
        return Convert.toIntBytes(value);
    }

    public static byte[] sum(BigDecimal value) {
        return Convert.sumToBytes(value);
    }

    /**
     * Reverses Convert.sumToBytes: five bytes of whole units, the top bit the sign, then one byte
     * of hundredths.
     */
    public static BigDecimal sum(byte[] bytes) {
        if (bytes.length != SUM_LENGTH) {
            throw new IllegalArgumentException("A sum takes " + SUM_LENGTH + " bytes, not " + bytes.length);
        }
        // The sign is kept apart, and its bit is cleared below so that it does not count toward
        // the magnitude.
        boolean negative = (bytes[0] & 0x80) != 0;
        byte[] high = new byte[5];
        System.arraycopy(bytes, 0, high, 0, 5);
        high[0] &= 0x7F;
        // BigInteger with signum 1 reads the five bytes as an unsigned big-endian number. For
        // example, 00 00 00 00 01 05 gives 1 * 100 + 5 = 105 hundredths, which is 1.05; with a
        // first byte of 80, the result is -1.05.
        BigInteger units = new BigInteger(1, high).multiply(BigInteger.valueOf(100))
                .add(BigInteger.valueOf(bytes[5] & 0xFF));
        // Scale 2 turns the count of hundredths back into units.
        return new BigDecimal(negative ? units.negate() : units, 2);
    }

    public static byte[] currency(String currencyKey) throws IOException {
        return Convert.stringToBytes(currencyKey, CURRENCY_LENGTH);
    }

    /**
     * Stops at the first zero byte, or at the end if there is none, so padding is dropped: 41 42
     * 00 gives "AB". The bytes are decoded as CP1251.
     */
    public static String currency(byte[] currency) {
        int length = 0;
        while (length < currency.length && currency[length] != 0) {
            length++;
        }
        return new String(currency, 0, length, Charset.forName("CP1251"));
    }

    /**
     * Throws IOException when Convert cannot encode the currency key.
     */
    public static BinaryAmount amount(Amount amount) throws IOException {
        return new BinaryAmount(currency(amount.getCurrencyKey()), sum(amount.getValue()));
    }

    public static Amount amount(BinaryAmount amount) {
        return new Amount(currency(amount.getCurrency()), sum(amount.getValue()));
    }

    public static BinaryCurrencyRate rate(TokenCurrencyRate rate) throws IOException {
        BigDecimal value = rate.getRate();
        // Splits the rate into its unscaled digits and its scale, each stored as an unsigned int.
        // For example, 3.2145 is stored as 32145 with scale 4, along with the units count.
        return new BinaryCurrencyRate(currency(rate.getCurrencyKey()), unsignedInt(value.unscaledValue().longValue()),
                unsignedInt(value.scale()), unsignedInt(rate.getUnits()));
    }

    public static TokenCurrencyRate rate(BinaryCurrencyRate rate) {
        // Reverses rate(TokenCurrencyRate) by reading each field as an unsigned big-endian
        // magnitude and rebuilding unscaled / 10^scale: 32145 with scale 4 gives 3.2145.
        BigDecimal value = new BigDecimal(new BigInteger(1, rate.getUnscaledValue()),
                new BigInteger(1, rate.getScale()).intValue());
        return new TokenCurrencyRate(currency(rate.getCurrency()), value, new BigInteger(1, rate.getUnits()).intValue());
    }

    /**
     * Kind byte, cheque number (four bytes) and date (six bytes) of a cheque.
     */
    public static byte[] chequeHeader(Cheque cheque) {
        // ByteArrayOutputStream.write(byte[], int, int) declares no IOException, so this method
        // needs no throws clause.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses ordinal + 1, which documentType undoes by subtracting one.
        out.write(Convert.toByte(type(cheque).ordinal() + 1), 0, 1);
        byte[] number = Convert.toIntBytes(cheque.getHeader().getNumber());
        out.write(number, 0, number.length);
        byte[] date = Convert.dateToBytes(cheque.getHeader().getDate());
        out.write(date, 0, date.length);
        return out.toByteArray();
    }

    /**
     * The kind of a document the token formed, read from its first byte; null when it names
     * none.
     */
    public static FiscalDocumentType documentType(byte[] content) {
        if (content == null || content.length == 0) {
            return null;
        }
        // The byte is masked to be read as 0..255, so byte 1 maps to the enum's first constant,
        // and byte 0 gives -1 and falls through to null.
        int index = (content[0] & 0xFF) - 1;
        FiscalDocumentType[] types = FiscalDocumentType.values();
        return index >= 0 && index < types.length ? types[index] : null;
    }

    /**
     * Checks run in order and the first match wins; any other Cheque subtype is rejected.
     */
    private static FiscalDocumentType type(Cheque cheque) {
        if (cheque instanceof Sale) {
            return FiscalDocumentType.SALE_CHEQUE;
        } else if (cheque instanceof Deposit) {
            return FiscalDocumentType.DEPOSIT_CHEQUE;
        } else if (cheque instanceof Withdraw) {
            return FiscalDocumentType.WITHDRAW_CHEQUE;
        } else if (cheque instanceof MoneyBack) {
            return FiscalDocumentType.MONEYBACK_CHEQUE;
        } else if (cheque instanceof Rollback) {
            return FiscalDocumentType.ROLLBACK_CHEQUE;
        }
        throw new IllegalArgumentException("Неподдерживаемый тип чека");
    }
}
