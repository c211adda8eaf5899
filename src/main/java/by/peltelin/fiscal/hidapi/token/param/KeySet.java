/*
 * Parses a packed block of server public key records into immutable Record objects. The block is a
 * run of fixed-size records. init cuts each record into a key id, a raw public key, a
 * serial-number length, a padded serial number and two 14-character timestamps. Record.from then
 * trims the serial and wraps the timestamps as Date values. A null or empty block yields an empty
 * set, and a block whose length is not a whole number of records is rejected before any parsing.
 */
package by.peltelin.fiscal.hidapi.token.param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class KeySet {

    private static final int AVQ_PUB_KEY_ID_SIZE = 20;
    private static final int AVQ_RAW_PUB_KEY_SIZE = 64;
    private static final int AVQ_CERT_SN_SIZE = 1;
    private static final int AVQ_CERT_SN_MAX_SIZE = 20;
    private static final int AVQ_CERT_TIME_SIZE = 14;

    /**
     * 20 + 64 + 1 + 20 + 2 * 14 = 133 bytes per record; the serial number always fills its whole
     * 20-byte slot, whatever its real length.
     */
    private static final int RECORD_SIZE = AVQ_PUB_KEY_ID_SIZE + AVQ_RAW_PUB_KEY_SIZE +
            AVQ_CERT_SN_SIZE + AVQ_CERT_SN_MAX_SIZE + 2 * AVQ_CERT_TIME_SIZE;

    private static final String INVALID_ARRAY_SIZE = "Неверный размер (%d байт) набора записей открытых ключей сервера";

    private List<Record> keys = new ArrayList<>();

    private static final String PARSE_RECORD_ERROR = "Разбор структуры записи (%d из %d) " +
            "набора открытых ключей сервера прерван с ошибкой: %s";

    private KeySet() {
    }

    private KeySet(byte[] data) throws IOException {
        // Null and zero-length input skip parsing and leave keys empty instead of failing.
        if (data != null && data.length != 0) {
            init(data);
        }
    }

    public static KeySet from(byte[] data) throws IOException {
        return new KeySet(data);
    }

    public Collection<Record> getKeys() {
        return Collections.unmodifiableCollection(keys);
    }

    private void init(byte[] data) throws IOException {

        // For example, 266 bytes gives two records, while 200 bytes leaves a remainder of 67 and
        // throws IllegalArgumentException carrying the byte count; this exception is not wrapped.
        if (data.length % RECORD_SIZE != 0) {
            throw new IllegalArgumentException(
                    String.format(INVALID_ARRAY_SIZE, data.length)
            );
        }

        int recNum = data.length / RECORD_SIZE;

        int offset = 0;
        int length = 0;
        for (int i = 0; i < recNum; i++) {

            // offset advances by the previous field's length before each slice, and length starts
            // at 0, so the first record begins at 0. Within a record the fields start at 0, 20,
            // 84, 85, 105 and 119, and the next record begins 133 bytes on.
            offset += length;
            length = AVQ_PUB_KEY_ID_SIZE;
            byte[] keyId = new byte[length];
            System.arraycopy(data, offset, keyId, 0, keyId.length);

            offset += length;
            length = AVQ_RAW_PUB_KEY_SIZE;
            byte[] pubKey = new byte[length];
            System.arraycopy(data, offset, pubKey, 0, pubKey.length);

            offset += length;
            length = AVQ_CERT_SN_SIZE;
            byte[] certSnSizeValue = new byte[length];
            System.arraycopy(data, offset, certSnSizeValue, 0, certSnSizeValue.length);

            offset += length;
            length = AVQ_CERT_SN_MAX_SIZE;
            byte[] certSn = new byte[length];
            System.arraycopy(data, offset, certSn, 0, certSn.length);

            offset += length;
            length = AVQ_CERT_TIME_SIZE;
            byte[] notBefore = new byte[length];
            System.arraycopy(data, offset, notBefore, 0, notBefore.length);

            offset += length;
            length = AVQ_CERT_TIME_SIZE;
            byte[] notAfter = new byte[length];
            System.arraycopy(data, offset, notAfter, 0, notAfter.length);

            // Any failure in Record.from is rethrown as IllegalStateException with the 1-based
            // record number and the total, such as 2 of 3, and the cause attached; the first bad
            // record stops the whole parse.
            try {
                this.keys.add(
                        Record.from(keyId, pubKey, certSnSizeValue, certSn, notBefore, notAfter)
                );
            } catch (Exception ex) {
                throw new IllegalStateException(
                        String.format(PARSE_RECORD_ERROR, i + 1, recNum, ex.getMessage())
                        , ex
                );
            }
        }
    }

    /**
     * One parsed key entry: key id, raw public key, serial number cut to its real length, and the
     * start and end of validity.
     */
    public static class Record {

        private final byte[] keyId;
        private final byte[] pubKey;
        private final byte[] certSn;
        private final Date notBefore;
        private final Date notAfter;

        private Record(
                byte[] keyId
                , byte[] pubKey
                , byte[] certSn
                , Date notBefore
                , Date notAfter
        ) {
            this.keyId = keyId;
            this.pubKey = pubKey;
            this.certSn = certSn;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
        }

        public byte[] getKeyId() {
            return keyId;
        }

        public byte[] getPubKey() {
            return pubKey;
        }

        public byte[] getCertSn() {
            return certSn;
        }

        public Date getNotBefore() {
            return notBefore;
        }

        public Date getNotAfter() {
            return notAfter;
        }

        static Record from(
                byte[] keyId
                , byte[] pubKey
                , byte[] certSnSizeValue
                , byte[] certSn
                , byte[] notBefore
                , byte[] notAfter
        ) throws IOException {

            // The length byte is read as a signed Java byte. A value of 0 gives an empty serial; a
            // value above 20 makes arraycopy throw; a value of 128 or more is negative and makes
            // the allocation throw. init wraps each of these failures.
            byte[] realCertSn = new byte[certSnSizeValue[0]];
            System.arraycopy(certSn, 0, realCertSn, 0, realCertSn.length);

            Date dateNotBefore = Date.from(notBefore);
            Date dateNotAfter = Date.from(notAfter);

            return new Record(keyId, pubKey, realCertSn, dateNotBefore, dateNotAfter);
        }

        /**
         * Timestamp kept as the raw ASCII digit bytes of each field; nothing is parsed until
         * toDate, so a non-digit character fails only there, with NumberFormatException.
         */
        public static class Date {

            final byte[] year;
            final byte[] month;
            final byte[] day;
            final byte[] hour;
            final byte[] minute;
            final byte[] second;

            private Date(
                    byte[] year
                    , byte[] month
                    , byte[] day
                    , byte[] hour
                    , byte[] minute
                    , byte[] second
            ) {
                this.year = year;
                this.month = month;
                this.day = day;
                this.hour = hour;
                this.minute = minute;
                this.second = second;
            }

            public byte[] getYear() {
                return year;
            }

            public byte[] getMonth() {
                return month;
            }

            public byte[] getDay() {
                return day;
            }

            public byte[] getHour() {
                return hour;
            }

            public byte[] getMinute() {
                return minute;
            }

            public byte[] getSecond() {
                return second;
            }

            /**
             * GregorianCalendar is built without a zone, so the fields are read in the JVM's
             * default time zone.
             */
            public java.util.Date toDate() {
                //note, month in GregorianCalendar start from 0
                return new GregorianCalendar(
                        toInt(year), toInt(month) - 1, toInt(day)
                        , toInt(hour), toInt(minute), toInt(second)
                ).getTime();
            }

            /**
             * Reads 14 characters laid out as four for the year, then two each for month, day,
             * hour, minute and second.
             */
            static Date from(byte[] array) {

                byte[] year = {array[0], array[1], array[2], array[3]};

                byte[] month = {array[4], array[5]};

                byte[] day = {array[6], array[7]};

                byte[] hour = {array[8], array[9]};

                byte[] minute = {array[10], array[11]};

                byte[] second = {array[12], array[13]};

                return new Date(year, month, day, hour, minute, second);
            }

            /**
             * Prints the raw characters as year-month-day hour:minute:second without parsing them,
             * so malformed digits still print.
             */
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                append(year, sb);
                sb.append("-");
                append(month, sb);
                sb.append("-");
                append(day, sb);
                sb.append(" ");
                append(hour, sb);
                sb.append(":");
                append(minute, sb);
                sb.append(":");
                append(second, sb);
                return sb.toString();
            }

            /**
             * Each byte is taken as one character and the string is parsed as decimal, so the
             * bytes '0','7' give 7; leading zeros are accepted.
             */
            private int toInt(byte[] array) {
                return Integer.parseInt(append(array, new StringBuilder()).toString());
            }

            private StringBuilder append(byte[] array, StringBuilder sb) {
                for (byte b : array) {
                    sb.append((char) b);
                }
                return sb;
            }
        }
    }
}
