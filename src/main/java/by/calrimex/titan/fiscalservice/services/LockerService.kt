/*
 * Periodically queries "/api/v2/state" through Controller and forwards the blocked flags and
 * reasons to the app's own content provider. start schedules one shared runnable on a single
 * background thread. Each run waits for USB permission, reads the token and device serial, sends
 * the state query and reads the first row of the returned cursor. On an OK code it parses the JSON
 * and issues an "update_blocked_status" command. stop shuts the executor down, after which start
 * cannot schedule again.
 */
package by.calrimex.titan.fiscalservice.services

import android.net.Uri
import android.util.Log
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.data.ShiftInfo
import by.calrimex.titan.fiscalservice.managers.SkoManager
import by.calrimex.titan.fiscalservice.providers.Controller
import by.calrimex.titan.fiscalservice.providers.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LockerService {
    companion object {
        private const val TAG = "LockerService"

        /**
         * With a single thread, runs never overlap, and the permission wait below holds that
         * thread until it ends.
         */
        val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        private val runnable = Runnable {
            Log.d(TAG, "Execute LockerService")

            Log.d(TAG, "Check permission")
            // Polls once per second with no limit, so a run never goes on without USB permission
            // and may wait indefinitely.
            while (SkoManager.checkUsbPermission(SkoApplication.application.applicationContext) != SkoManager.Permission.GRANTED) {
                Log.d(TAG, "Permission not granted")
                TimeUnit.SECONDS.sleep(1)
            }

            val token: FiscalSoftwareToken
            try {
                token = SkoManager.getToken()
            } catch (ex: Exception) {
                Log.e(TAG, "LockerService error: ${ex.message}")
                // A failure to get the token ends only this run; the schedule still triggers the
                // next one.
                return@Runnable
            }
            val kkoNumberObj = token.tokenRegistrationInfo.deviceId.toLong()
            val unpObj = token.tokenRegistrationInfo.unp
            // Without cached device info there is no serial number to send, so the run ends here.
            val serialObj = SkoManager.deviceInfo?.serialNumber ?: return@Runnable
            val date = Date()
            val query = JSONObject().apply {
                put("uri", "/api/v2/state")
                put(
                    "body", JSONObject().apply {
                        put("cashbox_number", kkoNumberObj)
                        put("serial_number", serialObj)
                        put("unp", unpObj)
                    }
                )
            }
            val shiftInfo = ShiftInfo()
            val queryArgs = Controller.QueryParams(
                date, "query", query, shiftInfo
            )
            val cursor = Controller.cmdQuery(queryArgs)
            // Only the first row is read; an empty cursor means there is no answer to act on.
            if (!cursor.moveToFirst()) {
                cursor.close()
                Log.e(TAG, "LockerService cursor is empty")
                return@Runnable
            }
            // These column names are the ones Response builds its cursors with, where code 0 is
            // OK_RESPONSE.
            val codeIndex = cursor.getColumnIndex("response")
            val dataIndex = cursor.getColumnIndex("description")
            if (codeIndex == -1 || dataIndex == -1) {
                cursor.close()
                Log.e(TAG, "LockerService cursor structure is incorrect")
                return@Runnable
            }
            val code = cursor.getInt(codeIndex)
            val data = cursor.getString(dataIndex)
            Log.d(TAG, "Code: $code, Data: $data")
            cursor.close()
            // An aborted or error code skips the provider update below entirely.
            if (code != Response.OK_RESPONSE) {
                Log.e(TAG, "LockerService response code is not OK")
                return@Runnable
            }
            val response = try {
                JSONObject(data)
            } catch (ex: Exception) {
                Log.e(TAG, "LockerService error: ${ex.message}")
                return@Runnable
            }
            // Missing flags default to false, meaning not blocked.
            val blockedKko = response.optBoolean("blocked_kko", false)
            val blockedOperator = response.optBoolean("blocked_operator", false)
            val blockReasons = response.optJSONArray("reasons") ?: JSONArray()
            // Non-empty reasons are joined with newlines. For example, ["a", "", "b"] gives
            // "a\nb", and a missing or empty array gives an empty string.
            var blockReason = ""
            for (i in 0 until blockReasons.length()) {
                val reason = blockReasons.optString(i, "")
                if (reason.isNotEmpty()) blockReason +=
                    (if (blockReason.isEmpty()) reason else "\n$reason")
            }

            val resolver = SkoApplication.application.contentResolver
            val uri = Uri.parse("content://by.calrimex.titan.fiscalservice")
            val args = JSONObject().apply {
                put("cmd", "update_blocked_status")
                put("params", JSONObject().apply {
                    put("blocked_operator", blockedOperator)
                    put("blocked_kko", blockedKko)
                    put("block_reasons", blockReason)
                })
            }
            // The command travels as JSON in the selection argument. The returned cursor is only
            // closed, and its content is not used.
            val result = resolver.query(uri, null, args.toString(), null, null) ?: return@Runnable
            result.close()
        }

        fun start() {
            Log.d(TAG, "Start LockerService")
            // The first run comes after one minute. Each later run starts 20 minutes after the
            // previous one finishes, so a long permission wait pushes the next run back.
            executorService.scheduleWithFixedDelay(runnable, 1, 20, TimeUnit.MINUTES)
        }

        fun stop() {
            Log.d(TAG, "Stop LockerService")
            // A check already running may finish, but no further runs start. Because the executor
            // is shared in the companion, it cannot be restarted after this.
            executorService.shutdown()
        }
    }
}
