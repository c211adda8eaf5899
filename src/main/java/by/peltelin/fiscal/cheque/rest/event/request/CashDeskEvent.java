/*
 * A mutable bean whose setters store values without checks. Until they are set, the numeric fields
 * read as 0 and the object fields as null, so a caller must fill every field it needs.
 */
package by.peltelin.fiscal.cheque.rest.event.request;

import by.peltelin.fiscal.cheque.rest.request.Signature;

import java.util.Date;

/**
 * An event of the cash register as sent to /events; the signature is there only when the token
 * signed the event.
 */
public class CashDeskEvent {

    private int code;
    private int parameter;
    /**
     * The Date is stored and returned by reference, so changing the caller's Date object
     * afterwards changes this event's date.
     */
    private Date date;
    /**
     * A long, so an unset id reads as 0, not null.
     */
    private long cashRegisterId;
    private String tokenSerial;
    private String attachment;
    /**
     * Stays null unless setSignature is called.
     */
    private Signature signature;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getCashRegisterId() {
        return cashRegisterId;
    }

    public void setCashRegisterId(long cashRegisterId) {
        this.cashRegisterId = cashRegisterId;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
