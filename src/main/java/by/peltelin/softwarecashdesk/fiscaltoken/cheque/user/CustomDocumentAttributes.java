/*
 * Document attributes that carry only a date and time and no number, unlike the cheque and report
 * attributes; the date is stored as given, without checks.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque.user;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

public class CustomDocumentAttributes implements DocumentAttributes {

    private final DocumentDate date;

    public CustomDocumentAttributes(DocumentDate date) {

        this.date = date;
    }

    public DocumentDate getDate() {
        return date;
    }
}
