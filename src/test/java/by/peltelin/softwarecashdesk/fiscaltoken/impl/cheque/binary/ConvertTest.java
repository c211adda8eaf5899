/*
 * Checks Convert's byte encodings of sums, quantities, fixed-length CP1251 strings, BCD values and
 * month-first dates, including the inputs it refuses.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

import org.junit.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ConvertTest {

    @Test
    public void negativeSumIsTruncatedAndSignedInTopBit() {
        // The minus is carried by 0x80 in the first byte, and the third decimal digit is dropped,
        // not rounded.
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 0, 0x0C, 0x22},
                Convert.sumToBytes(new BigDecimal("-12.345")));
    }

    @Test
    public void quantityKeepsThreeDecimalsCutNotRounded() {
        // 321.6429 -> 321642 = 0x04E86A
        assertArrayEquals(new byte[] {0x04, (byte) 0xE8, 0x6A}, Convert.quantityToBytes(new BigDecimal("321.6429")));
    }

    @Test
    public void stringIsCp1251AndZeroPadded() throws IOException {
        // In CP1251 'Я' is 0xDF and '1' is 0x31; the two remaining bytes of the 4-byte field are
        // zero.
        assertArrayEquals(new byte[] {(byte) 0xDF, 0x31, 0, 0}, Convert.stringToBytes("Я1", 4));
    }

    @Test(expected = IOException.class)
    public void stringLongerThanFieldIsRefused() throws IOException {
        // Five characters cannot fit a 4-byte field, so an IOException is thrown instead of
        // cutting the string.
        Convert.stringToBytes("12345", 4);
    }

    @Test
    public void bcdValueIsTypeThenThirteenDigitId() {
        // Seven bytes give 14 nibbles: type 1 in the first, then 42 as 13 BCD digits padded with
        // leading zeros.
        assertArrayEquals(new byte[] {0x10, 0, 0, 0, 0, 0, 0x42}, Convert.toBcd(new Convert.BcdValue(1, 42)));
    }

    @Test
    public void oddBcdStringStartsInLowNibbleAndDecodesBack() {
        byte[] buf = new byte[2];
        Convert.encodeBcd("123", buf);
        // "123" has an odd number of digits, so a zero nibble goes first: 0x01, 0x23.
        assertArrayEquals(new byte[] {0x01, 0x23}, buf);
        // Reading 4 digits from offset 0 gives 0123, that is 123.
        assertEquals(123, Convert.decodeBcdToLong(buf, 0, 4));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void bcdLongerThanALongHoldsIsRefused() {
        // A request for 19 digits is refused with IndexOutOfBoundsException.
        Convert.decodeBcdToLong(new byte[10], 0, 19);
    }

    @Test
    public void dateIsMonthFirstWithTwoDigitYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 9, 17, 5, 59);
        // Month 3, day 9, two-digit year 24, then hour, minute and second.
        assertArrayEquals(new byte[] {3, 9, 24, 17, 5, 59}, Convert.dateToBytes(calendar.getTime()));
    }
}
