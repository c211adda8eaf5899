package by.peltelin.softwarecashdesk.fiscaltoken;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time of a document as the token keeps it: month 1-12, day, year in two digits (2024 is
 * 24), hour, minute and second, read in the default time zone.
 */
public final class DocumentDate {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    private DocumentDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static DocumentDate from(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new DocumentDate(calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * The six date bytes of a token document: month, day, year, hour, minute, second.
     */
    static DocumentDate from(byte[] date) {
        return new DocumentDate(date[2], date[0], date[1], date[3], date[4], date[5]);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
