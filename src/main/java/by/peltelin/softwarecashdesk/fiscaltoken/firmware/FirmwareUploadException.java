/*
 * Checked exception that carries an integer error code from a firmware upload. When no message is
 * given, the one-argument constructor builds one from the code using a fixed table of names.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

/**
 * Ошибка при обновлении прошивки.
 */
public class FirmwareUploadException extends Exception {

    private final int code;

    /**
     * @param code код ошибки
     */
    public FirmwareUploadException(int code) {

        this(code, codeToMessage(code));
    }

    /**
     * @param code код ошибки
     * @param message сообщение об ошибке
     */
    public FirmwareUploadException(int code, String message) {

        super(message);
        this.code = code;
    }

    /**
     * Codes listed in the switch map to fixed names. Any other code, such as 0x06, falls to the
     * default, which puts the code in lowercase hex, so 255 becomes Ошибка [ff].
     */
    private static String codeToMessage(int code) {

        switch (code) {
            case 0x01: return "ERR_WR_FLASH";
            case 0x02: return "ERR_CMP_FLASH";
            case 0x03: return "ERR_SUPER_MAC1";
            case 0x04: return "ERR_CPM_SUPER_MAC";
            case 0x05: return "ERR_SUPER_MAC2";
            case 0x07: return "ERR_HEADER";
            case 0x08: return "ERR_TARGET";
            case 0x09: return "ERR_ADDR";
            case 0x0A: return "ERR_WR_VPARS";
            case 0x0B: return "ERR_CMP_WR_VPARS";
            case 0x0C: return "ERR_MAC";
            case 0x0D: return "ERR_CRC";
            case 0x0E: return "ERR_CPM_CRC";
            default: return "Ошибка [" + Integer.toHexString(code) + "]";
        }
    }

    /**
     * @return код ошибки
     */
    public int getCode() {
        return code;
    }
}
