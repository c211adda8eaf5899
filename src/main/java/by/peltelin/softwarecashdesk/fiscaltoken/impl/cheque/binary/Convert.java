package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

/**
 * Fixed-width binary encodings of dates, amounts, quantities, strings and BCD identifiers.
 */
final class Convert {
    static final int ID_VALUE_LENGTH = 13;
    static final int BCD_VALUE_LENGTH = 14;
    
    private static final int SUM_SCALE = 2;
    private static final int QUANTITY_SCALE = 3;
    private static final BigInteger SUM_MODULUS = BigInteger.valueOf(100);

    static byte[] dateToBytes(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
        // Calendar months start at 0, so 1 is added; the year keeps two digits, e.g. 2024 becomes
        // 24. Fields are read in the default time zone.
        int month = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int y = calendar.get(Calendar.YEAR) % 100;
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        
        // Same field order as the date bytes built in UserDocumentWriter.
        return new byte[] {
                (byte) month,
                (byte) d,
                (byte) y,
                (byte) h,
                (byte) m,
                (byte) s
        };
    }

    static final byte[] toByte(int value) {       
        return new byte[] { (byte)value};
    }

    static final byte[] toIntBytes(long x) {
        return Util.longToBytes(x, 4);
    }

    static final byte[] toShortBytes(long x) {
        return Util.longToBytes(x, 2);
    }
    /**
     * @param value строка
     * @param len длина поля
     * @return массив байтов строки в кодировке CP1251
     * @throws IOException
     * @throws IllegalArgumentException
     */
    static byte[] stringToBytes(String value, int len) throws IOException, IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        if (value.length() > len) {
            throw new IOException ("Cant't convert \"" + value + "\". Fixed length is " + len);
        }
        // The result is zero-padded to len; the length check counts chars, and each char encodes
        // to one CP1251 byte.
        byte[] data = new byte[len];
        byte[] bytes = value.getBytes("CP1251");
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        return data;
    }
    /**
     * Конвертация количества (3 байта, старший байт вначале; значение берётся с тремя знаками
     * после запятой, например 321,642 кодируется как число 321642).
     * @param value значение
     * @return массив байтов, соответствующий представлению значения
     */
    static byte[] quantityToBytes(BigDecimal value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        // Extra decimals are cut, not rounded: 1.2349 becomes 1234. Only the low 24 bits of the
        // unscaled value are written.
        int intValue = value.setScale(QUANTITY_SCALE, RoundingMode.DOWN).unscaledValue().intValue();
        return new byte[] {
                (byte)(intValue>>>16),
                (byte)(intValue>>>8),
                (byte)intValue
        };
     }
    /**
     * Конвертация суммы (6 байтов: 5 байтов — целая часть суммы, 1 байт — копейки;
     * старший бит первого байта показывает, является ли сумма отрицательной).
     * @param value значение
     * @return массив байтов, соответствующий представлению значения
     */
    static byte[] sumToBytes(BigDecimal value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        boolean negative = value.signum() < 0;
        // The magnitude is encoded and the sign goes only into the top bit: -12.345 gives units
        // 1234, high 12, low 34, then 0x80 is set on the first byte.
        BigInteger units = (negative ? value.abs() : value)
            .setScale(SUM_SCALE, RoundingMode.DOWN)
            .unscaledValue();
        
        BigInteger remainder = units.mod(SUM_MODULUS);
        
        long high = units.subtract(remainder).divide(SUM_MODULUS).longValue();
        long low = remainder.longValue();
        
        byte[] left = Util.longToBytes(high, 5);
        byte[] right = Util.longToBytes(low, 1);
        
        if(negative) {
            left[0] |= 0x80;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        baos.write(left, 0, left.length);
        baos.write(right, 0, right.length);
        
        return baos.toByteArray();
    }
    /**
     * Преобразует BCD-байты начиная с позиции pos заданной длины length в число 
     * @param buf входной массив байтов
     * @param pos позиция начала преобразования
     * @param length длина преобразуемого массива байт
     * @return преобразованное число
     * @throws IndexOutOfBoundsException
     */
    static long decodeBcdToLong(byte[] buf, int pos, int length) throws IndexOutOfBoundsException {
        // More than 18 digits could overflow a long. length counts digits, so ceil(length/2) bytes
        // are read, the last byte holding the lowest two digits; e.g. 0x12 0x34 with length 4
        // gives 1234.
        if (length > 18) {
            throw new IndexOutOfBoundsException("Buffer too big to decode as long");
        }
        long l = 0;
        long power = 1;
        for (int i = pos + length / 2 + length % 2 - 1; i >= pos; i--) {
            l += (buf[i] & 0xF) * power;
            power *= 10;
            l += ((buf[i] & 0xF0) >> 4) * power;
            power *= 10;
        }
        return l;
    }
    /**
     * Преобразует строку в байты в формате BCD
     * @param value преобразуемая строка 
     * @param buf массив для размещения результирующих байтов
     */
    static void encodeBcd(String value, byte[] buf) {
        int charpos = 0;
        int bufpos = 0;
        // An odd-length string puts its first digit in the low nibble of buf[0], so "123" becomes
        // 0x01 0x23. Characters are taken to be digits 0-9.
        if (value.length() % 2 == 1) {
            buf[0] = (byte) (value.charAt(0) - '0');
            charpos = 1;
            bufpos = 1;
        }
        while (charpos < value.length()) {
            buf[bufpos] = (byte) (((value.charAt(charpos) - '0') << 4) | (value.charAt(charpos + 1) - '0'));
            charpos += 2;
            bufpos ++;
        }
    }
    /**
     * Конвертация полей {@link BcdValue} в байты в формате BCD
     * @param bcdValue тип и id
     * @return массив байтов
     */
    static byte[] toBcd(BcdValue bcdValue) {
        // Seven bytes hold 14 digits: a one-digit type plus a 13-digit id, e.g. type 1 and id 42
        // give 10 00 00 00 00 00 42.
        byte[] bcd = new byte[7];
        encodeBcd(toBCDString(bcdValue), bcd);
        return bcd;
    }
    /**
     * @return строковое представление тип + id, дополненое нулями
     */
    private static String toBCDString(BcdValue bcdValue) {
       
        String value = String.valueOf(bcdValue.id);
        
        StringBuilder sb = new StringBuilder();
        sb.append(bcdValue.type);
        
        // Shorter ids are left-padded with zeros to 13 digits; longer ones are appended as they
        // are.
        if (value.length() < ID_VALUE_LENGTH) {
            for (int i = 0; i < ID_VALUE_LENGTH - value.length(); i++) {
                sb.append("0");
            }
        }
        sb.append(value);
        return sb.toString();
    }

    static class BcdValue {
        final int type;
        final long id;

        BcdValue(int type,long id) {
            this.type = type;
            this.id = id;
        }
    }
}
