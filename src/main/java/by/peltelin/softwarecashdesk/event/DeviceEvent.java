package by.peltelin.softwarecashdesk.event;

import java.util.Date;

/**
 * An event of the cash register for the fiscal server: what happened (code and parameter), when,
 * on which cash register and token, with free text attached.
 */
public class DeviceEvent {
    private final int code;
    private final int parameter;
    private final Date date;
    private final long cashRegisterId;
    private final String tokenSerial;
    private final String attachment;

    public DeviceEvent(int code, int parameter, Date date, long cashRegisterId, String tokenSerial, String attachment) {
        this.code = code;
        this.parameter = parameter;
        this.date = date;
        this.cashRegisterId = cashRegisterId;
        this.tokenSerial = tokenSerial;
        this.attachment = attachment;
    }

    public int getCode() {
        return code;
    }

    public int getParameter() {
        return parameter;
    }

    public Date getDate() {
        return date;
    }

    public long getCashRegisterId() {
        return cashRegisterId;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public String getAttachment() {
        return attachment;
    }
}
