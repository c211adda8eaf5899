/*
 * Dispatches named commands to handler functions that work on the fiscal token through SkoManager,
 * build documents and events from the request JSON, and wrap each outcome in a Response. execute
 * looks the command up in the handler map and runs it with the operation date, request data and
 * current shift state. For checkable commands whose metadata sets notifyOnSuccess, it then
 * broadcasts fresh shift info. Document commands pass the parsed document and shift state to
 * SkoManager.saveDocument and return its JSON. Server requests go through cmdQuery, which blocks
 * the caller until runQuery has filled in the Response.
 */
package by.calrimex.titan.fiscalservice.providers

import android.util.Log

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.Firmware
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress
import by.calrimex.titan.fiscalservice.ApplicationSettings
import by.calrimex.titan.fiscalservice.BuildConfig
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.data.Cancellation
import by.calrimex.titan.fiscalservice.data.DocumentType
import by.calrimex.titan.fiscalservice.data.Event
import by.calrimex.titan.fiscalservice.data.EventParam
import by.calrimex.titan.fiscalservice.data.EventType
import by.calrimex.titan.fiscalservice.data.MoneyOrder
import by.calrimex.titan.fiscalservice.data.OrderType
import by.calrimex.titan.fiscalservice.data.Rollback
import by.calrimex.titan.fiscalservice.data.Sale
import by.calrimex.titan.fiscalservice.data.ShiftInfo
import by.calrimex.titan.fiscalservice.data.ShiftReport
import by.calrimex.titan.fiscalservice.extensions.getCommandMeta
import by.calrimex.titan.fiscalservice.extensions.getSubjectField
import by.calrimex.titan.fiscalservice.extensions.isCheckableCommand
import by.calrimex.titan.fiscalservice.extensions.isProdZone
import by.calrimex.titan.fiscalservice.extensions.isStringValid
import by.calrimex.titan.fiscalservice.extensions.sdf
import by.calrimex.titan.fiscalservice.extensions.getX509Certificate
import by.calrimex.titan.fiscalservice.managers.FirmwareManager
import by.calrimex.titan.fiscalservice.managers.SkoManager
import by.calrimex.titan.fiscalservice.notifications.BroadcastNotificator

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * This name has no constant in Commands, but its key is present in the handler map.
 */
const val CMD_FISCAL_SERVICE_INFO = "fiscal_service_info"

class Controller {
    /**
     * The input for one command. operationDate becomes the document and event timestamp, and
     * shiftInfo is the current shift state, which several handlers change in place.
     */
    data class QueryParams(
        val operationDate: Date,
        val cmd: String,
        val data: JSONObject,
        val shiftInfo: ShiftInfo
    )

    companion object {
        /**
         * The keys are plain literals that must equal the Commands values. A handler may return
         * null, and execute treats that the same as a missing key.
         */
        private val controllers = mapOf<String, (QueryParams) -> Response?>(
            "auth" to ::cmdAuth,
            "cancellation" to ::cmdCancellation,
            "close_shift" to ::cmdCloseShift,
            "correction" to ::cmdCorrection,
            "deposit" to ::cmdDeposit,
            "device_info" to ::cmdDeviceInfo,
            "event" to ::registerEvent,
            "fiscal_service_info" to ::cmdFiscalServiceInfo,
            "fw_get" to ::cmdFWGet,
            "fw_info" to ::cmdFWInfo,
            "fw_update" to ::cmdFWUpdate,
            "issuing_cash" to ::cmdIssuingCash,
            "open_shift" to ::cmdOpenShift,
            "query" to ::cmdQuery,
            "refund" to ::cmdRefund,
            "rollback" to ::cmdRollback,
            "sale" to ::cmdSale,
            "send_documents" to ::sendDocuments,
            "send_telemetry" to ::sendTelemetry,
            "set_pin" to ::cmdSetPin,
            "shift_info" to ::cmdShiftInfo,
            "sync" to ::cmdSync,
            "test_connection" to ::testConnection,
            "update_crl" to ::updateCRL,
            "withdraw" to ::cmdWithdraw,
            "x_report" to ::cmdXReport
        )

        /**
         * Returns the handler's Response unchanged. A missing handler, or a handler that returns
         * null, yields the unknown-command error instead.
         */
        fun execute(params: QueryParams): Response {
            controllers[params.cmd]?.let { handler ->
                handler(params)?.let { result ->
                    if (params.cmd.isCheckableCommand()) {
                        // The non-null assertion relies on every checkable command having
                        // metadata; if it is missing, execute throws after the handler has already
                        // run.
                        val meta = params.cmd.getCommandMeta()!!
                        // Fires for any non-null Response, so an error Response from a flagged
                        // command still triggers the broadcast.
                        if (meta.notifyOnSuccess) {
                            // Shift info is read again from SkoManager rather than taken from
                            // params, and nothing is sent when that read returns null.
                            SkoManager.getShiftInfo()?.let { info ->
                                val json = info.toJson()
                                ApplicationSettings().let {
                                    // Adds the same blocked_reasons key that cmdShiftInfo adds, so
                                    // the broadcast and the shift_info reply share one shape.
                                    json.put("blocked_reasons", it.blockReasons)
                                }
                                BroadcastNotificator.sendNotification(
                                    "shift_info",
                                    json.toString()
                                )
                            }
                        }
                    }
                    return result
                }
            }
            return Response().addError("Неизвестная команда")
        }

        /**
         * Produces the Secret header that runQuery sends. The hash covers the serial number, or ""
         * when device info is absent, then the body's JSON text, then the registered device id.
         */
        internal fun generateSecret(
            body: JSONObject
        ): String {
            // The body is concatenated through its toString, so the hash depends on the exact
            // serialized key order; runQuery hashes and sends the same object.
            val preHash =
                (SkoManager.deviceInfo?.serialNumber ?: "") +
                body + SkoManager.getToken().tokenRegistrationInfo.deviceId
            val md5 = java.security.MessageDigest.getInstance("MD5")
            val result = md5.digest(preHash.toByteArray())
            // A signum of 1 reads the 16-byte digest as positive. toString(16) drops leading
            // zeros, so a digest starting with byte 0x0a gives 31 digits, and padStart restores
            // the 32.
            val hashText = BigInteger(1, result).toString(16)
            return hashText.padStart(32, '0')
        }

        private fun cmdFiscalServiceInfo(queryParams: QueryParams): Response {
            return Response().addSuccess(
                JSONObject().also {
                    it.put("version_code", BuildConfig.VERSION_NAME)
                    it.put("version_name", BuildConfig.VERSION_CODE)
                    it.put("peltelin_lib", BuildConfig.PELTELIN_LIB)
                }
            )
        }

        /**
         * runBlocking holds the calling thread until runQuery returns. runQuery writes its result
         * into the same Response, so its return value is not needed.
         */
        fun cmdQuery(queryParams: QueryParams): Response {
            val response = Response()
            Log.d("CustomRequest", "cmdQuery uri: ${queryParams.data.optString("uri")}")
            runBlocking {
                runQuery(queryParams, response)
            }
            Log.d("CustomRequest", "Request finished uri: ${queryParams.data.optString("uri")}")
            return response
        }

        /**
         * Releasing first makes getToken(false) open a new handle. The PUK must be accepted before
         * the PIN change, and token errors leave this method uncaught.
         */
        private fun cmdSetPin(queryParams: QueryParams): Response {
            SkoManager.releaseToken()
            val puk = queryParams.data.optString("puk", "")
            val pin = queryParams.data.optString("pin", "")
            SkoManager.getToken(false).apply {
                pukCodeAuth(puk)
                changePinCode(pin)
            }
            // The settings keep the new PIN only after changePinCode has returned, which matches
            // what cmdAuth does.
            ApplicationSettings().apply {
                pinCode = pin
            }
            // Releases the handle again, so the next getToken call reopens the token.
            SkoManager.releaseToken()
            return Response().addSuccess()
        }

        /**
         * Returns success without touching any state; sync carries no flags, so no broadcast
         * follows.
         */
        private fun cmdSync(queryParams: QueryParams): Response {
            return Response().addSuccess()
        }

        /**
         * Rolls back a sale by saving a Rollback document. A failure to parse the document returns
         * that exception's message.
         */
        private fun cmdRollback(queryParams: QueryParams): Response {
            val doc = try {
                Rollback(queryParams.data)
            } catch (e: Exception) {
                return Response().addError(e.message ?: "Ошибка создания документа")
            }
            // Only the last sale of the shift qualifies. For example, with lastSaleNumber 15, a
            // request for check 14 is refused.
            if (doc.checkNumber != queryParams.shiftInfo.lastSaleNumber) {
                return Response().addError("Допускается аннулирование только последнего чека в текущей смене!")
            }
            // With check 15 and lastRolledBackSale also 15, a second rollback is refused here.
            if (doc.checkNumber == queryParams.shiftInfo.lastRolledBackSale) {
                return Response().addError("Данный чек уже аннулирован!")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        /**
         * Saves no document. It only folds the cancellation's figures into the shift info in place
         * and persists that shift info.
         */
        private fun cmdCancellation(queryParams: QueryParams): Response {
            val shiftInfo = queryParams.shiftInfo
            shiftInfo.updateInfo(Cancellation(queryParams.data))
            SkoManager.saveShiftInfo(shiftInfo)
            return Response().addSuccess()
        }

        /**
         * Works the same way as cancellation: it builds a Cancellation from the data and saves the
         * updated shift info.
         */
        private fun cmdCorrection(queryParams: QueryParams): Response {
            val shiftInfo = queryParams.shiftInfo
            shiftInfo.updateInfo(Cancellation(queryParams.data))
            SkoManager.saveShiftInfo(shiftInfo)
            return Response().addSuccess()
        }

        /**
         * A construction failure is printed and answered with a generic error. Otherwise the saved
         * document's JSON becomes the success payload.
         */
        private fun cmdRefund(queryParams: QueryParams): Response {
            val doc = try {
                Sale(DocumentType.REFUND, queryParams.data)
            } catch (e: Exception) {
                e.printStackTrace()
                return Response().addError("Ошибка создания документа")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        private fun cmdSale(queryParams: QueryParams): Response {
            val doc = try {
                Sale(DocumentType.SALE, queryParams.data)
            } catch (e: Exception) {
                e.printStackTrace()
                return Response().addError("Ошибка создания документа")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        /**
         * Writes the shift's current cashIn into the caller's data object as cash_in_sum before
         * MoneyOrder is built, so the order sees the balance next to the requested amount.
         */
        private fun cmdWithdraw(queryParams: QueryParams): Response {
            val doc = try {
                MoneyOrder(
                    OrderType.WITHDRAW,
                    queryParams.data.also {
                        it.put("cash_in_sum", queryParams.shiftInfo.cashIn)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return Response().addError("Ошибка создания документа")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        /**
         * Follows the same path as withdraw, with the ISSUING_CASH order type.
         */
        private fun cmdIssuingCash(queryParams: QueryParams): Response {
            val doc = try {
                MoneyOrder(
                    OrderType.ISSUING_CASH,
                    queryParams.data.also {
                        it.put("cash_in_sum", queryParams.shiftInfo.cashIn)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return Response().addError("Ошибка создания документа")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        /**
         * Follows the same path as withdraw, with the DEPOSIT order type, and also injects
         * cash_in_sum.
         */
        private fun cmdDeposit(queryParams: QueryParams): Response {
            val doc = try {
                MoneyOrder(
                    OrderType.DEPOSIT,
                    queryParams.data.also {
                        it.put("cash_in_sum", queryParams.shiftInfo.cashIn)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return Response().addError("Ошибка создания документа")
            }

            return Response().addSuccess(
                SkoManager.saveDocument(doc, queryParams.shiftInfo).toJson()
            )
        }

        /**
         * Refuses while the token holds documents but SkoManager reports no first document type.
         */
        private fun cmdOpenShift(queryParams: QueryParams): Response {
            if (SkoManager.getToken().documentsCount > 0 && SkoManager.getFirstDocumentType() == null) {
                return Response()
                    .addError("Дождитесь отправки документов от первой версии кассы")
            }
            // The new shift starts from a fresh ShiftInfo, keeping only the blocked status and
            // income balance from the previous state. Its number is the token's next report
            // number.
            val shiftInfo = ShiftInfo().apply {
                docDate = queryParams.operationDate
                opened = true
                // getString throws when "cashier" is absent, and nothing here catches it.
                cashier = queryParams.data.getString("cashier")
                number = SkoManager.getToken().nextReportNumber
                openDate = queryParams.operationDate
                blockedStatus = queryParams.shiftInfo.blockedStatus
                incomeBalance = queryParams.shiftInfo.incomeBalance
            }
            // Three events share the operation date; the certificate-expiry event also carries the
            // certificate's notAfter as its event date.
            val events = listOf(
                Event(queryParams.operationDate, eventType = EventType.SKO_ON),
                Event(queryParams.operationDate, eventType = EventType.SHIFT_OPENED),
                Event(
                    queryParams.operationDate,
                    eventDate = SkoManager.getToken().tokenRegistrationInfo.getX509Certificate().notAfter,
                    eventType = EventType.TSOK_DATE_BEFORE
                )
            )
            // The new ShiftInfo reaches SkoManager only through this saveEvent call. A false
            // result is turned into a TokenException whose code comes from MEMORY_OVERFLOW and
            // BLOCKED_BY_REASON.
            if(!SkoManager.saveEvent(events, shiftInfo))
                throw TokenException(
                    Exception(""),
                    EventParam.MEMORY_OVERFLOW.code() + Response.BLOCKED_BY_REASON
                )
            // The object address and info are stored only after the events are saved, defaulting
            // to "" when absent.
            ApplicationSettings().objectAddress = queryParams.data.optString("object_address", "")
            ApplicationSettings().objectInfo = queryParams.data.optString("object_info", "")
            return Response().addSuccess()
        }

        private fun cmdCloseShift(queryParams: QueryParams): Response {
            // Any leftover cash blocks the close. For example, a cashIn of 0.01 must be withdrawn
            // first.
            if (queryParams.shiftInfo.cashIn > BigDecimal.ZERO) {
                return Response()
                    .addError("Перед закрытием смены необходимо выполнить изъятие остатка из кассы")
            }
            // apply changes the caller's ShiftInfo itself. It is marked closed before ShiftReport
            // is built, so the report sees the closed state.
            val shiftInfo = queryParams.shiftInfo.apply {
                opened = false
            }
            val shiftReport = ShiftReport(shiftInfo)
            // The ShiftInfo that follows is closed and carries only the blocked status and income
            // balance forward.
            val newShiftInfo = ShiftInfo().apply {
                docDate = queryParams.operationDate
                opened = false
                blockedStatus = queryParams.shiftInfo.blockedStatus
                incomeBalance = queryParams.shiftInfo.incomeBalance
            }
            // The report, the follow-up shift state and the SHIFT_CLOSED and SKO_OFF events are
            // handed to saveDocument in one call.
            val res = SkoManager.saveDocument(
                shiftReport,
                newShiftInfo,
                listOf(
                    Event(queryParams.operationDate, eventType = EventType.SHIFT_CLOSED),
                    Event(queryParams.operationDate, eventType = EventType.SKO_OFF),
                )
            ).toJson()
            return Response().addSuccess(res)
        }

        /**
         * Builds a report of the current shift and returns it without saving anything.
         */
        private fun cmdXReport(queryParams: QueryParams): Response {
            val shiftReport = ShiftReport(queryParams.shiftInfo)
            return Response()
                .addSuccess(shiftReport.toJson())
        }

        private fun cmdFWUpdate(queryParams: QueryParams): Response {
            // "NULL" stands in for the serial when device info is absent, as in cmdFWGet and
            // cmdFWInfo.
            val serialNumber = SkoManager.deviceInfo?.serialNumber ?: "NULL"

            val puk = queryParams.data.optString("puk", "")

            // Holds SkoManager's lock, which getToken and releaseToken take, until the programmable
            // handle is closed, so no other thread opens the token while the firmware is loaded.
            synchronized(SkoManager) {
                SkoManager.releaseToken()
                // A null programmable token returns an error from inside the synchronized block,
                // which releases the lock.
                val progToken =
                    SkoManager.getProgrammableToken(serialNumber)
                        ?: return Response().addError("Не удалось получить программный токен")

                progToken.pukCodeAuth(puk)

                return try {
                    val progress: FirmwareUploadProgress = FirmwareUploadNotifier()
                    // The "hex" value is passed to FirmwareManager both to load the data and to
                    // parse the version.
                    val data = FirmwareManager.loadFromFile(queryParams.data.optString("hex", "NULL"))

                    // An empty result from loadFromFile means nothing was loaded, so no upload is
                    // attempted.
                    if (data.isNotEmpty()) {
                        val version =
                            FirmwareManager.parseVersion(queryParams.data.optString("hex", ""))
                        // Progress callbacks go to FirmwareUploadNotifier, which broadcasts each
                        // step.
                        progToken.upload(Firmware(data, version), progress)

                        Response().addSuccess()
                    } else {
                        Response().addError("Не удалось загрузить прошивку из файла")
                    }
                } catch (e: by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException) {
                    // A disconnect gets its own message, with no device error code.
                    Response().addError("Устройство отключено")
                } catch (e: by.peltelin.softwarecashdesk.fiscaltoken.TokenException) {
                    e.printStackTrace()
                    Response().addError(
                        "Ошибка устройства [${
                            e.errorCode
                        }] ${e.message}"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    Response().addError(
                        "Ошибка при обновлении прошивки: ${e.message}"
                    )
                } finally {
                    // Close failures are only logged, so the Response chosen in the try or catch
                    // blocks still stands.
                    try {
                        progToken.close()
                    } catch (e: UnpluggedTokenException) {
                        Log.e("FirmwareUpdate", "Устройство отключено")
                    } catch (e: TokenException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * The download outcome reaches clients only through the "fwDownloader" broadcast: status
         * comes from the pair's first value and message from its second.
         */
        private fun cmdFWGet(queryParams: QueryParams): Response {
            val serialNumber = SkoManager.deviceInfo?.serialNumber ?: "NULL"
            val res = FirmwareManager.getFirmware(serialNumber, queryParams.data.optString("hex", "NULL"))
            BroadcastNotificator.sendNotification(
                "fwDownloader",
                JSONObject().apply {
                    put("status", if (res.first) "success" else "error")
                    put("message", res.second)
                }.toString()
            )
            // Returns success whether the download succeeded or not.
            return Response().addSuccess()
        }

        /**
         * A true first value means the second is JSON object text, which JSONObject parses. A
         * false first value means the second is the error message.
         */
        private fun cmdFWInfo(queryParams: QueryParams): Response {
            val serialNumber = SkoManager.deviceInfo?.serialNumber ?: "NULL"
            val result = FirmwareManager.getNewFirmwareVersion(serialNumber)
            return if (result.first) {
                Response().addSuccess(JSONObject().apply {
                    put("version_info", JSONObject(result.second))
                })
            } else {
                Response().addError(result.second)
            }
        }

        /**
         * Gathers the registration data from the token certificate and the hardware data from
         * SkoManager.deviceInfo into one flat object.
         */
        private fun cmdDeviceInfo(queryParams: QueryParams): Response {
            val result = JSONObject()
            val token = SkoManager.getToken()
            val info = token.tokenRegistrationInfo
            result.put("organisation_unp", info.unp)
            result.put("organisation_name", info.organizationName)
            result.put("address", info.getSubjectField("STREET"))
            result.put("cash_register_id", info.deviceId)
            result.put("is_prod_zone", info.isProdZone())
            result.put("zone", SkoManager.getZone(token))

            // When deviceInfo is null, every put gets a null value, and org.json drops those keys
            // instead of storing nulls.
            SkoManager.deviceInfo.let {
                result.put("serial_number", it?.serialNumber)
                result.put("pin_min_length", it?.pinCodeLength)
                result.put("pin_max_length", it?.pinCodeMaxLength)
                result.put("puk_min_length", it?.pukCodeLength)
                result.put("puk_max_length", it?.pukCodeMaxLength)
                result.put("model", it?.deviceName)
                result.put("version", it?.version)
                result.put("label", it?.deviceLabel)
                result.put("manufacturer", it?.manufacturerName)
                result.put("type", it?.type)
            }

            return Response().addSuccess(result)
        }

        /**
         * Logs the token in with a PIN. An invalid or missing "pin" is rejected before the token
         * is touched.
         */
        private fun cmdAuth(queryParams: QueryParams): Response {
            val response = Response()
            if (!queryParams.data.isStringValid("pin")) {
                return response.addError("Не указан ПИН")
            }
            val pin = queryParams.data.optString("pin", "")
            // The release forces a fresh handle, so pinCodeAuth runs against a newly opened token.
            SkoManager.releaseToken()
            SkoManager.getToken(false).also {
                it.pinCodeAuth(pin)
            }
            // The PIN is saved only if pinCodeAuth returns; if it throws, the stored PIN is left
            // unchanged.
            ApplicationSettings().apply {
                pinCode = pin
            }
            return response.addSuccess()
        }

        /**
         * Records one event chosen by numeric code and parameter. Unknown values return an error
         * naming the value that was received.
         */
        private fun registerEvent(
            queryParams: QueryParams
        ): Response {
            // A missing "code" defaults to 0, which succeeds only if some EventType has code 0.
            val type =
                EventType.entries.firstOrNull { it.code() == queryParams.data.optInt("code", 0) }
                    ?: return Response()
                        .addError("Неизвестный код события: ${queryParams.data.optInt("code", 0)}")
            val param =
                EventParam.entries.firstOrNull {
                    // "parameter" is read as a string and converted with toInt. For example, "3"
                    // matches the parameter with code 3, while a non-numeric string throws
                    // NumberFormatException.
                    it.code() == queryParams.data.optString("parameter", "-1").toInt()
                }
                    ?: return Response()
                        .addError("Неизвестный параметр события: ${queryParams.data.optString("parameter", "-1")}")
            // Only the certificate-expiry event type dates the event by the certificate's
            // notAfter; all others use the operation date.
            val eventDate = if (type != EventType.TSOK_DATE_BEFORE) queryParams.operationDate
            else SkoManager.getToken().tokenRegistrationInfo.getX509Certificate().notAfter
            // The Boolean result of saveEvent is ignored here, unlike in cmdOpenShift.
            SkoManager.saveEvent(
                listOf(
                    Event(
                        queryParams.operationDate,
                        eventDate = eventDate,
                        type,
                        param
                    )
                ), queryParams.shiftInfo
            )
            return Response().addSuccess()
        }

        /**
         * Hands the work to the application object and returns success without checking any
         * outcome.
         */
        private fun updateCRL(queryParams: QueryParams): Response {
            SkoApplication.application.updateCRL()
            return Response().addSuccess()
        }

        /**
         * Hands the work to the application object and returns success without checking any
         * outcome.
         */
        private fun sendDocuments(queryParams: QueryParams): Response {
            SkoApplication.application.sendDocuments()
            return Response().addSuccess()
        }

        /**
         * Sends a fixed request to "/api/v2/auth" carrying the device time, and returns that
         * request's Response directly.
         */
        private fun testConnection(queryParams: QueryParams): Response {
            return cmdQuery(
                QueryParams(
                    queryParams.operationDate,
                    "query",
                    JSONObject().also {
                        it.put("uri", "/api/v2/auth")
                        it.put(
                            "body", JSONObject().also { b ->
                                b.put("device_time", sdf.format(Date()))
                            }
                        )
                    },
                    queryParams.shiftInfo
                )
            )
        }

        /**
         * Builds the telemetry request on a new single-thread executor and returns success at
         * once. The query's Response, and any exception from the task, are never read.
         */
        private fun sendTelemetry(queryParams: QueryParams): Response {
            val executorService = Executors.newSingleThreadExecutor()
            executorService.submit {
                cmdQuery(
                    QueryParams(
                        queryParams.operationDate,
                        "query",
                        JSONObject().also {
                            it.put("uri", "/api/v2/telemetry/")
                            it.put(
                                "body", JSONObject().also { b ->
                                    b.put("serial", SkoManager.deviceInfo?.serialNumber)
                                    b.put("name", BuildConfig.MODEL)
                                    b.put("version", "${BuildConfig.VERSION_NAME}.${BuildConfig.BUILD_VERSION}")
                                    b.put("params", JSONObject().also { p ->
                                        p.put("peltelin_lib", BuildConfig.PELTELIN_LIB)
                                        p.put("cash_register_id",
                                            SkoManager.getToken().tokenRegistrationInfo.deviceId
                                        )
                                        // "model" and "version" come from the caller and default
                                        // to "", apart from the build's own name and version
                                        // above.
                                        p.put("name", queryParams.data.optString("model", ""))
                                        p.put("version", queryParams.data.optString("version", ""))
                                        p.put("device_time", sdf.format(Date()))
                                        p.put("device_id", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
                                    })
                                }
                            )
                        },
                        queryParams.shiftInfo
                    )
                )
            }
            return Response().addSuccess()
        }

        /**
         * Falls back to an empty object when no shift info exists, but still adds blocked_reasons.
         */
        private fun cmdShiftInfo(queryParams: QueryParams): Response {
            val response = Response()
            val shiftInfo = SkoManager.getShiftInfo()?.toJson() ?: JSONObject()
            shiftInfo.put("blocked_reasons", ApplicationSettings().blockReasons)
            return response.addSuccess(shiftInfo)
        }
    }
}
