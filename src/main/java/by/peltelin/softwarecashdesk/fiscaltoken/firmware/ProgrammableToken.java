package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;

/**
 * Программируемый токен.
 */
public interface ProgrammableToken {

    /**
     * Производит авторизацию по puk-коду.
     *
     * @param puk puk-код
     */
    void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * Производит зашивку прошивки в токен.
     *
     * @param firmware данные прошивки
     * @param progress объект для получения событий прогресса выполнения операции
     */
    void upload(Firmware firmware, FirmwareUploadProgress progress) throws IOException, TokenException, UnpluggedTokenException, FirmwareUploadException;

    /**
     * Закрывает соединение с устройством.
     */
    void close() throws TokenException, UnpluggedTokenException, IOException;
}
