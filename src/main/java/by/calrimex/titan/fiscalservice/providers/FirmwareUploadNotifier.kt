/*
 * Reports firmware upload progress by broadcasting each library callback as a JSON object with a
 * single "message" field on the "fwUpdater" channel. The instance keeps no state, so each
 * callback's notification is independent and the messages arrive in whatever order the uploader
 * calls them.
 */
package by.calrimex.titan.fiscalservice.providers

import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress
import by.calrimex.titan.fiscalservice.notifications.BroadcastNotificator

import org.json.JSONObject

class FirmwareUploadNotifier : FirmwareUploadProgress {

    override fun onBeforePrepareUpload() {
        JSONObject().apply {
            put("message", "Подготовка устройства к обновлению прошивки")
        }.also {
            BroadcastNotificator.sendNotification("fwUpdater", it.toString())
        }
    }

    override fun onAfterPrepareUpload() {
        JSONObject().apply {
            put("message", "Устройство подготовлено к обновлению прошивки")
        }.also {
            BroadcastNotificator.sendNotification("fwUpdater", it.toString())
        }
    }

    override fun onBeforeUpload() {
        JSONObject().apply {
            put("message", "Загрузка прошивки на устройство")
        }.also {
            BroadcastNotificator.sendNotification("fwUpdater", it.toString())
        }
    }

    /**
     * The byte counts are inserted as given; for example, 512 and 2048 read as 512 of 2048 bytes
     * loaded.
     */
    override fun onUploading(uploaded: Int, total: Int) {
        JSONObject().apply {
            put("message", "Загружено $uploaded байт прошивки из $total байт")
        }.also {
            BroadcastNotificator.sendNotification("fwUpdater", it.toString())
        }
    }

    override fun onAfterUpload() {
        JSONObject().apply {
            put("message", "Загрузка прошивки на устройство успешно завершена")
        }.also {
            BroadcastNotificator.sendNotification("fwUpdater", it.toString())
        }
    }

}
