/*
 * Fetches firmware lists and files for a device serial from an update server through the shared
 * SkoApplication.httpClient, and keeps downloaded files in the app's external files directory.
 * Every public call returns a Pair whose first value is success and whose second is either the
 * payload or a user-facing error message. getNewFirmwareVersion lists the available versions as
 * JSON, getFirmware downloads a chosen file by name, and loadFromFile later reads those bytes
 * back. All file access passes through firmwareFile.
 */
package by.calrimex.titan.fiscalservice.managers

import android.util.Log
import by.calrimex.titan.fiscalservice.SkoApplication
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class FirmwareManager {
    companion object {
        private const val TAG = "FirmwareManager"
        private const val BASE_URL = "https://firmware-updates.example"
        /**
         * Resolved once, when the companion is first used. It can be null when external storage is
         * unavailable.
         */
        private val filepath = SkoApplication.application.applicationContext.getExternalFilesDir(null)

        private fun firmwareFile(filename: String): File? {
            return try {
                val base = (filepath ?: File("")).canonicalFile
                val file = File(filepath, filename).canonicalFile
                // Both paths are canonical, so a name such as "../x" that resolves outside the
                // base, or an empty name that resolves to the base itself, yields null. Callers
                // treat null as an invalid name.
                if (file != base && file.toPath().startsWith(base.toPath())) file else null
            } catch (e: java.io.IOException) {
                null
            }
        }

        private fun requestFirmwareInfo(serial: String): Pair<Boolean, String> {
            // Send GET request to BASE_URL + serial, get response and return version
            val url = "$BASE_URL/$serial/"
            val request = okhttp3.Request.Builder()
                .url(url)
                .build()
            val response: okhttp3.Response
            try {
                response = SkoApplication.httpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e(TAG, "Error get info from Firmware-server for $serial", e)
                e.printStackTrace()
                return Pair(false, "Не удалось отправить запрос на сервер обновлений")
            }

            // Non-200 responses are closed here, before the branches below, and their code can
            // still be read after closing.
            if (response.code != 200) response.close()
            if (response.code == 404) {
                Log.e(TAG, "Error get info from Firmware-server for $serial - code ${response.code}")
                return Pair(false, "Не найдено обновлений для данного устройства")
            } else if (response.code != 200) {
                Log.e(TAG, "Error get info from Firmware-server for $serial - code ${response.code}")
                return Pair(false, "Ошибка при получении информации о новой версии прошивки")
            } else if (response.body == null) {
                Log.e(TAG, "Error get info from Firmware-server for $serial - body is null")
                return Pair(false, "Сервер обновлений вернул пустой ответ")
            } else {
                var body = response.body!!.bytes().toString(Charsets.UTF_8)
                response.body?.close()
                Log.d(TAG, "Response from Firmware-server for $serial: $body")
                // Отрезать всё до найденного 0x
                val vPos = body.indexOf("0x")
                if (vPos == -1) {
                    Log.e(TAG, "Error get info from Firmware-server for $serial - body is invalid")
                    return Pair(false, "Сервер обновлений вернул некорректный ответ")
                }
                // Example: the body "ver: 0x0102000A\n0x0103000B" becomes
                // "0x0102000A\n0x0103000B". Newlines are kept so that the caller can split the
                // result by line.
                body = body.substring(vPos).replace(" ", "")
                Log.d(TAG, "Cleaned response body for $serial: $body")
                return Pair(true, body)
            }
        }

        fun parseVersion(hex: String): String {
            // Example: "0x0102000A" loses its prefix to become "0102000A". This gives bCode 1, v1
            // 2, and v2 from all the remaining digits, 0x000A = 10, formatted as "1.2.00010".
            val hex = hex.substring(2).uppercase()
            val bCode = hex.substring(0, 2).toInt(16)
            val v1 = hex.substring(2).substring(0, 2).toInt(16)
            val v2 = hex.substring(4).toInt(16)

            return String.format("%d.%d.%05d", bCode, v1, v2)
        }

        fun getNewFirmwareVersion(serial: String): Pair<Boolean, String> {
            // Send GET request to BASE_URL + serial, get response and return version
            val response = requestFirmwareInfo(serial)
            Log.d(TAG, "Response from Firmware-server for $serial: $response")

            if (!response.first) return response

            // Lines are sorted as strings, so the JSON lists hex codes in lexicographic order.
            // Only lines that start with 0x and are at least 10 characters long reach
            // parseVersion.
            val lines = response.second.split("\n").sorted()
            val root = JSONObject()
            val firmwares = JSONArray()

            for (line in lines) {
                if (line.startsWith("0x") && line.length >= 10) {
                    val ver = JSONObject()
                    ver.put("hex", line)
                    ver.put("version", parseVersion(line))
                    firmwares.put(ver)
                }
            }

            root.put("firmwares", firmwares)
            // Result shape: {"firmwares":[{"hex":"0x0102000A","version":"1.2.00010"}]}, with an
            // empty array when no line qualifies.
            return Pair(true, root.toString())
        }

        fun getFirmware(serial: String, filename: String): Pair<Boolean, String> {
            val firmware = firmwareFile(filename)
            if (firmware == null) {
                Log.e(TAG, "Invalid firmware file name $filename")
                return Pair(false, "Некорректное имя файла прошивки")
            }

            // Если уже существует, удалить и скачать с сервера обновлений
            if (firmware.exists()) {
                Log.d(TAG, "Firmware $filename already exists")
                if (!firmware.delete()) {
                    Log.e(TAG, "Error delete old firmware $filename")
                    return Pair(false, "Не удалось удалить старую версию прошивки")
                }
            }

            // The old file is removed before the download starts, so a failed download leaves no
            // file, and loadFromFile then returns an empty array.
            Log.d(TAG, "Download firmware $filename")

            val url = "$BASE_URL/$serial/$filename"
            val request = okhttp3.Request.Builder()
                .url(url)
                .build()

            val response = try {
                SkoApplication.httpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e(TAG, "Error download $filename from $url - ${e.message}")
                return Pair(false, "Ошибка при загрузке новой версии прошивки")
            }
            if (response.code != 200) {
                Log.e(TAG, "Error download $filename from $url - code ${response.code}")
                response.close()
                return Pair(false, "Ошибка при загрузке новой версии прошивки")
            }

            try {
                Log.d(TAG, "Save firmware $filename")
                // A null body gives null data, and writing it throws inside this try, which then
                // reports the save error.
                val data = response.body?.bytes()
                FileOutputStream(firmware).use { it.write(data) }
            } catch (e: Exception) {
                Log.e(TAG, "Error save firmware $filename - ${e.message}")
                return Pair(false, "Не удалось сохранить новую версию прошивки")
            }

            return Pair(true, "Прошивка успешно загружена")
        }

        /**
         * Returns an empty array both for a rejected name and for a missing file, so callers must
         * check the size before using the data.
         */
        fun loadFromFile(filename: String): ByteArray {
            val f = firmwareFile(filename)
            if (f == null) {
                Log.e(TAG, "Error load firmware $filename - invalid file name")
                return byteArrayOf()
            }
            if (!f.exists()) {
                Log.e(TAG, "Error load firmware $filename - file not exists")
                return byteArrayOf()
            }
            return f.readBytes()
        }
    }
}
