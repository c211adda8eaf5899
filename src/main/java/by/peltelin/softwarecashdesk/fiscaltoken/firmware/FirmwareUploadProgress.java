package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

/**
 * Позволяет получить события о прогрессе обновления прошивки.
 */
public interface FirmwareUploadProgress {

    /**
     * Происходит перед инициализацией обновления.
     */
    void onBeforePrepareUpload();

    /**
     * Происходит после инициализации обновления.
     */
    void onAfterPrepareUpload();

    /**
     * Происходит перед началом отправки данных.
     */
    void onBeforeUpload();

    /**
     * Происходит на каждую отправленную пачку данных.
     *
     * @param uploaded количество отправленных байт
     * @param total общее число байт
     */
    void onUploading(int uploaded, int total);

    /**
     * Происходит после завершения обновления.
     */
    void onAfterUpload();
}
