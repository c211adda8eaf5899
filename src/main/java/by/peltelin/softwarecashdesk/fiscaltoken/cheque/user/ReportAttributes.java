package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

/**
 * Содержит реквизиты отчета.
 */
public class ReportAttributes implements DocumentAttributes {

    private final DocumentDate date;
    /**
     * The report number is an int, unlike the long cheque number in ChequeAttributes.
     */
    private final int number;

    /**
     * @param date   параметры Даты и Времени документа
     * @param number номер отчета
     */
    public ReportAttributes(DocumentDate date, int number) {
        // Neither value is checked, so a null date is stored and returned as given.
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
     * @return номер отчета
     */
    public int getNumber() {
        return number;
    }
}
