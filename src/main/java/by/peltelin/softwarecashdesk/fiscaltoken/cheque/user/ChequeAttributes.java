package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

/**
 * Содержит реквизиты чека.
 */
public class ChequeAttributes implements DocumentAttributes {

    private final DocumentDate date;
    /**
     * The cheque number is a long, while ReportAttributes keeps an int report number.
     */
    private final long number;

    /**
     * @param date   параметры Даты и Времени документа
     * @param number номер чека
     */
    public ChequeAttributes(DocumentDate date, long number) {
        // Neither value is checked, so a null date is stored and returned by getDate as given.
        this.date = date;
        this.number = number;
    }

    /**
     * @return параметры Даты и Времени документа
     */
    public DocumentDate getDate() {
        return date;
    }

    /**
     * @return номер чека
     */
    public long getNumber() {
        return number;
    }
}
