/*
 * Keeps the local revocation-list files current by comparing each one with information fetched
 * from a remote server and downloading replacements. `updateCRL` submits `runnable` to a
 * single-thread executor, and the runnable then drives `update`. For each listed file, `update`
 * uses `getCrlInfo` for metadata and `downloadFile` to save a new copy, retrying metadata requests
 * every `SLEEP_TIME_MS` until they succeed. After any successful download, the code tells
 * `SkoManager` that the lists changed, once per run.
 */
package by.calrimex.titan.fiscalservice.services

import android.util.Log

import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.extensions.emptyDate
import by.calrimex.titan.fiscalservice.extensions.sdfWithT
import by.calrimex.titan.fiscalservice.managers.SecurityManager
import by.calrimex.titan.fiscalservice.managers.SkoManager
import by.calrimex.titan.fiscalservice.notifications.BroadcastNotificator

import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kotlin.concurrent.withLock

import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

class RevocationService {
    companion object {
        private const val TAG = "RevocationService"
        private const val START_UPDATE = "Запуск обновления СОС"
        private const val NO_CONNECTION = "Нет связи с сервером обновления СОС"
        private const val UPDATE_FINISHED = "Обновления СОС завершено"
        const val NOTIFICATION_CHANNEL_ID = "RevocationServiceNotificationChannel"
        const val NOTIFICATION_CHANNEL_NAME = "Revocation Service Notification Channel"
        private const val SLEEP_TIME_MS = 10000L

        /**
         * A single worker thread means submitted updates run one after another, never in parallel,
         * even if the `future` check below were bypassed.
         */
        val executorService: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Holds the last submitted task so `updateCRL` can tell whether one is still queued or
         * running; it is null until the first call.
         */
        private var future: Future<*>? = null

        /**
         * Blocks the worker thread indefinitely, polling once a second, so no network work starts
         * before USB permission is granted.
         */
        val runnable = Runnable {
            Log.d(TAG, START_UPDATE)
            Log.d(TAG, "Check permission")
            // Wait until the USB token permission is granted
            while (SkoManager.checkUsbPermission(SkoApplication.application.applicationContext) != SkoManager.Permission.GRANTED) {
                Log.d(TAG, "Permission not granted")
                TimeUnit.SECONDS.sleep(1)
            }

            BroadcastNotificator.sendNotification("update_crl", START_UPDATE)
            update()
            Log.d(TAG, UPDATE_FINISHED)
            BroadcastNotificator.sendNotification("update_crl", UPDATE_FINISHED)
        }

        /**
         * Returns immediately; the work happens on the executor thread.
         */
        fun updateCRL() {
            Log.d(TAG, "Update CRL command")

            // A null `future` makes this false, so the first call always submits; a finished task
            // also allows a new submission.
            if (future?.isDone == false) {
                Log.d(TAG, "Update task already running")
                return
            }

            future = executorService.submit(runnable)
        }

        /**
         * Returns the parsed JSON metadata for one file, or null on a network exception, a non-200
         * status or a JSON parse error, logging each case.
         */
        private fun getCrlInfo(filename: String): JSONObject? {
            var res: JSONObject? = null

            val url = "https://crl.vendor.example/crl/info?file=$filename"
            val request = Request.Builder().url(url).build()
            // The request runs synchronously on the calling thread, which here is the executor
            // thread.
            val response = try {
                SkoApplication.httpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e(TAG, "Error get info from CRL-server for $filename from $url - ${e.message}")
                return null
            }

            if (response.code != 200) {
                Log.e(TAG, "Error get info from CRL-server for $filename - code ${response.code}")
                // The response is closed on this early return so its connection is released.
                response.close()
                return null
            }

            try {
                response.body?.let {
                    // The body bytes are decoded with the platform default charset before being
                    // parsed.
                    val s = String(it.bytes())
                    Log.d(TAG, "Response from CRL-server for $filename: $s")
                    res = JSONObject(s)
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Error parse JSON from CRL-server for $filename - ${e.message}")
            }

            response.body?.close()
            return res
        }

        /**
         * Returns true only if a 200 response was received and its body was written to the file
         * with the same name under `sosFilesPath`.
         */
        private fun downloadFile(filename:String, url: String): Boolean {
            Log.d(TAG, "Download CRL $filename from $url")

            Log.d(TAG, "Request CRL $filename from $url")
            val request = Request.Builder().url(url).build()

            Log.d(TAG, "Response CRL $filename from $url")
            val response = try {
                SkoApplication.httpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e(TAG, "Error download CRL $filename from $url - ${e.message}")
                return false
            }

            Log.d(TAG, "Response code CRL $filename from $url: ${response.code}")
            if (response.code != 200) {
                Log.e(TAG, "Error download CRL $filename from $url - code ${response.code}")
                response.close()
                return false
            }

            // Holding `fileReadLock` keeps the overwrite from interleaving with other code that
            // takes the same lock.
            SecurityManager.fileReadLock.withLock {
                try {
                    Log.d(TAG, "Save CRL $filename")
                    // The body is read whole before opening the stream truncates the existing file.
                    val data = response.body?.bytes()
                    FileOutputStream(File(SecurityManager.sosFilesPath, filename)).use { it.write(data) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error save CRL $filename - ${e.message}")
                    return false
                }
            }
            Log.d(TAG, "CRL $filename saved")
            return true
        }

        private fun update() {
            // Set when at least one download succeeds, so the follow-up `SkoManager` calls run
            // once after all files, not per file.
            var crlUpdated = false
            var needUpdateSigner = false
            var url: String

            SkoManager.getCRLsList().forEach { filename ->
                Log.d(TAG, "Check CRL: file $filename")
                // Both flags are reset for each file so a previous file's decision or URL does not
                // carry over.
                needUpdateSigner = false
                url = ""
                run checkFile@{
                    // A missing local file skips the date check and goes straight to download with
                    // an empty `url`, which forces the URL loop below.
                    if (!File(SecurityManager.sosFilesPath, filename).exists()) {
                        Log.d(TAG, "CRL local file $filename not found")
                        needUpdateSigner = true
                        return@checkFile
                    }

                    var certDateFromServer = emptyDate
                    var certDateFromLocal:Date

                    // Only a file that passes this check gets a date comparison; otherwise control
                    // falls through to the line that marks it for update.
                    if (!SecurityManager.sosNotValidOrExpired(filename)) {
                        Log.d(TAG, "Get info from CRL-server for $filename")
                        // Retries every 10 seconds with no limit, so an unreachable server stalls
                        // the whole update here.
                        while (true) {
                            val response = getCrlInfo(filename)
                            Log.d(TAG, "Response from CRL-server for $filename: $response")
                            // A reply counts as usable only if both `crl_created` and `url` are
                            // non-empty.
                            if (response == null || response.optString("crl_created").isEmpty() || response.optString("url").isEmpty()) {
                                Log.e(TAG, "Error get info from CRL-server $filename")
                                Thread.sleep(SLEEP_TIME_MS)
                                continue
                            }

                            // Only the first 19 characters of `crl_created` are parsed. A null
                            // parse result becomes `emptyDate`, which then differs from any other
                            // local date and triggers a download.
                            certDateFromServer = sdfWithT.parse(response.optString("crl_created").substring(0, 19)) ?: emptyDate
                            certDateFromLocal = SecurityManager.getCrlDate(filename)
                            // Any difference counts as stale, whether the server date is older or
                            // newer than the local one.
                            if (certDateFromServer != certDateFromLocal) {
                                Log.d(TAG, "CRL $filename expired - Server Date: $certDateFromServer, Local Date: $certDateFromLocal")
                                needUpdateSigner = true
                            } else {
                                Log.d(TAG, "CRL $filename not expired - Server Date: $certDateFromServer, Local Date: $certDateFromLocal")
                                BroadcastNotificator.sendNotification("update_crl", "${SkoManager.crlDescription(filename)} - в обновлении не нуждается")
                            }

                            // The URL is kept even when no update is needed; it is only used if
                            // `needUpdateSigner` is true.
                            url = response.optString("url")
                            return@checkFile
                        }
                    }

                    Log.d(TAG, "CRL $filename not valid or expired")
                    needUpdateSigner = true
                }

                Log.d(TAG, "CRL $filename - needs to update: $needUpdateSigner")

                if (needUpdateSigner) {
                    BroadcastNotificator.sendNotification("update_crl", "${SkoManager.crlDescription(filename)} - загрузка новой версии")
                    // This loop runs only when the earlier path left `url` empty, meaning the file
                    // was missing or failed the validity check. It repeats the same
                    // retry-every-10-seconds behaviour.
                    while (url.isEmpty()) {
                        Log.d(TAG, "Get url from CRL-server for $filename")
                        val response = getCrlInfo(filename)
                        if (response == null || response.optString("crl_created").isEmpty() || response.optString("url").isEmpty()) {
                            Log.e(TAG, "${SkoManager.crlDescription(filename)} - не удалось получить адрес загрузки. Повторная попытка через $SLEEP_TIME_MS мс")
                            Thread.sleep(SLEEP_TIME_MS)
                            continue
                        }

                        url = response.optString("url")
                        break
                    }

                    Log.d(TAG, "Update CRL $filename from $url")
                    // A failed download is logged by `downloadFile` but not retried in this run;
                    // that file simply does not set `crlUpdated`.
                    if (downloadFile(filename, url)) {
                        BroadcastNotificator.sendNotification("update_crl", "${SkoManager.crlDescription(filename)} - обновлен")
                        crlUpdated = true
                    }
                }
            }
            // The two `SkoManager` calls run after every file has been processed, and only if at
            // least one file was replaced.
            if (crlUpdated) {
                SkoManager.onCRLUpdated()
                SkoManager.proxyFiscalClientFactory()
            }
        }
    }
}
