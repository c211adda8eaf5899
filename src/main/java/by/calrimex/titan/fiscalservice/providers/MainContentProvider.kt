/*
 * Serves fiscal-device commands through the query method of a content provider: the selection
 * string carries a JSON request, and the result comes back as a Response cursor. A request first
 * passes a USB permission check and JSON parsing. Checkable commands then take an exclusive token
 * lock, and their metadata selects pre-checks on memory, shift age, block flags, unsent documents,
 * certificate, shift state and cash. Failures are turned into error codes, and some are stored as
 * cashbox-blocked events. update_blocked_status is handled here; every other command goes to
 * Controller.execute, after which the lock is released and document sending is triggered.
 */
package by.calrimex.titan.fiscalservice.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.util.Log

import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnsupportedTokenTypeException
import by.calrimex.titan.fiscalservice.ApplicationSettings
import by.calrimex.titan.fiscalservice.SkoApplication
import by.calrimex.titan.fiscalservice.data.Event
import by.calrimex.titan.fiscalservice.data.EventParam
import by.calrimex.titan.fiscalservice.data.EventType
import by.calrimex.titan.fiscalservice.data.ShiftInfo
import by.calrimex.titan.fiscalservice.extensions.blockSize
import by.calrimex.titan.fiscalservice.extensions.roundMoney
import by.calrimex.titan.fiscalservice.extensions.cmd
import by.calrimex.titan.fiscalservice.extensions.params
import by.calrimex.titan.fiscalservice.extensions.optSum
import by.calrimex.titan.fiscalservice.extensions.isCheckableCommand
import by.calrimex.titan.fiscalservice.extensions.getCommandMeta
import by.calrimex.titan.fiscalservice.extensions.getOperatorUnp
import by.calrimex.titan.fiscalservice.managers.SkoManager

import java.io.IOException
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

const val AUTHORITY = "by.calrimex.titan.fiscalservice"
const val URI_MATCH = 10

class MainContentProvider : ContentProvider() {

    companion object {

        private val TAG = "ContentProvider"
        /**
         * Maps any single path segment under AUTHORITY to URI_MATCH; query does not consult it, so
         * any URI reaches the same handling.
         */
        private val uriMatcher: UriMatcher

        init {
            uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            uriMatcher.addURI(AUTHORITY, "*", URI_MATCH)
        }
    }

    /**
     * No setup is done here; returning true reports a successful load, and SkoManager is reached
     * lazily per query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        var response = Response()
        Log.d(TAG, "Query: $selection")
        // NOT_FOUND yields an error entry and REQUESTED an aborted entry; any other permission
        // state adds nothing and lets the query proceed.
        when (SkoManager.checkUsbPermission(SkoApplication.getApplication().applicationContext)) {
            SkoManager.Permission.NOT_FOUND -> response.addError("СКО не подключен")
            SkoManager.Permission.REQUESTED -> response.addAborted("Нет разрешения на использование СКО")
            else -> {}
        }
        // Returns before JSON parsing and before any lock is taken, so nothing needs releasing on
        // this path.
        if (response.count > 0) return response

        val jsonObject: JSONObject

        try {
            // A null selection is parsed as an empty object, so the command comes from whatever
            // cmd() yields for {}.
            jsonObject = JSONObject(selection ?: "{}")
        } catch (ex: JSONException) {
            ex.printStackTrace()
            return response.addError("Запрос не является валидным JSON объектом")
        }

        Log.d(TAG, "Data: $jsonObject")

        val command = jsonObject.cmd()
        // Taken outside the try block; the matching unlock near the end runs once the catch
        // clauses have built the response.
        lockSkoForCommand(command)
        val operationDate = Calendar.getInstance().time
        // Starts from a fresh ShiftInfo so the catch handlers, which pass it to
        // saveBlockedByReasonEvent, have a value even if the token call fails first.
        var shiftInfo = ShiftInfo()
        Log.d(TAG, "Operation command: $command isCheckable: ${command.isCheckableCommand()}")

        //до исполнения команды
        try {
            // проверка ТСОК
            val token = SkoManager.getToken()
            // The token's operator UNP must equal this fixed value; any other value is reported
            // through the UnsupportedTokenTypeException handler as an unsupported device.
            if (token.tokenRegistrationInfo.getOperatorUnp() != "193345482") {
                Log.e(TAG, "Operator UNP is not 193345482: ${token.tokenRegistrationInfo.getOperatorUnp()}")
                throw UnsupportedTokenTypeException("Неподдерживаемый тип устройства")
            }
            Log.d(TAG, "Operation date: $operationDate")

            // получение данных об открытой смене
            SkoManager.getShiftInfo().let {
                //не удалось получить информацию об открытых сменах
                if (it != null) shiftInfo = it
                else shiftInfo = ShiftInfo()
            }
            Log.d(TAG, "Operation ShiftInfo: ${shiftInfo.toJson()}")

            //проверки возможности исполнения операции
            if (command.isCheckableCommand()) {
                // Relies on every checkable command having metadata; a null here raises an
                // exception that the generic handler reports as an error.
                val commandMeta = command.getCommandMeta()!!
                // проверка переполнения ФП
                if (commandMeta.checkFreeSpace) {
                    //создаем событие переполнения и проверяем, умещается ли оно в памяти
                    var event = Event.createMemoryOverflowEvent(operationDate)
                    // Reserves room for the overflow event itself. Example: 10 free blocks, an
                    // event of 1 block and a shift record of 2 blocks leave 7, so the check
                    // passes.
                    var freeMemory = SkoManager.getFreeMemoryBlocks() - event.toByteArray().blockSize()
                    // Sets the date before serializing, so the measured shift record carries the
                    // operation date.
                    shiftInfo.docDate = operationDate
                    // проверяем, умещается ли в памяти данные о смене, которые будут храниться
                    freeMemory -= shiftInfo.toByteArray().blockSize()
                    Log.d(TAG, "Free memory size: $freeMemory")
                    // A negative balance ends in the generic Exception handler as a plain error.
                    // Exactly zero raises a blocked-by-reason code, which stores an overflow
                    // event.
                    if (freeMemory < 0) {
                        throw Exception(EventParam.MEMORY_OVERFLOW.toString())
                    } else if (freeMemory == 0) {
                        // переполнение
                        throw TokenException(Exception(""), EventParam.MEMORY_OVERFLOW.code() + Response.BLOCKED_BY_REASON)
                    }
                }
                // проверка открытой смены более 24 часов
                if (commandMeta.check24hours) {
                    // 1000*60*60*24 is 86,400,000 ms. A shift opened 25 hours before the operation
                    // blocks, and a closed shift never does.
                    if (shiftInfo.opened && operationDate.time - shiftInfo.openDate.time > 1000L * 60 * 60 * 24) {
                        throw TokenException(Exception(""), EventParam.SHIFT_OPENED_MORE24_HOURS.code() + Response.BLOCKED_BY_REASON)
                    }
                }
                // проверка блокировки
                if (commandMeta.checkBlockedStatus) {
                    // blockedStatus is tested as bit flags. The device-side flag is checked first,
                    // so the block-reason code wins over the operator block when both are set.
                    if (shiftInfo.blockedStatus and ShiftInfo.BLOCKED_SKKO != 0) {
                        throw TokenException(Exception(""), EventParam.BLOCKED_BY_RUP.code() + Response.BLOCKED_BY_REASON)
                    }
                    if (shiftInfo.blockedStatus and ShiftInfo.BLOCKED_OPERATOR != 0) {
                        // The operator message is the stored block-reasons text, or the default
                        // wording when that text is empty.
                        throw TokenException(Exception(ApplicationSettings().blockReasons.ifEmpty { "Касса заблокирована оператором!" }), Response.BLOCKED_BY_OPERATOR)
                    }
                }
                // проверка срока несвоевременной отправки документов (больше 7 дней)
                if (commandMeta.check7days) {
                    val firstDocumentDate = SkoManager.getFirstDocumentDate()
                    // The limit is 604,800,000 ms (7 days). A null first-document date means
                    // nothing is pending, and the check is skipped.
                    if (firstDocumentDate != null && operationDate.time - firstDocumentDate.time > 1000L *60*60*24*7) {
                        throw TokenException(Exception(""), EventParam.UNSENDED_DATA_7DAY.code() + Response.BLOCKED_BY_REASON)
                    }
                }
                // проверка срока сертификата проверки ЭП
                if (commandMeta.verifyCertifacte) {
                    SkoManager.verifyCertificate()
                }
                // проверка открытой смены
                if (commandMeta.checkOpenedShift && !shiftInfo.opened) {
                    // Codes 51, 50 and 46 below are handled by the TokenException branch at or
                    // below the blocked-by-reason offset, so they are returned with their messages
                    // rather than stored.
                    throw TokenException(Exception("Смена закрыта (команда возможна только при открытой смене)"), 51)
                }
                // проверка закрытой смены
                if (commandMeta.checkClosedShift && shiftInfo.opened) {
                    throw TokenException(Exception("Смена открыта (команда возможна только при закрытой смене)"), 50)
                }
                // проверка достаточности наличных в кассе для суммы из поля команды
                val sumField = commandMeta.checkCashInField
                if (sumField.isNotEmpty()) {
                    // The metadata names the request field whose sum must be covered by the cash
                    // currently held in the shift.
                    if (shiftInfo.cashIn < jsonObject.params().optSum(sumField)) {
                        Log.d(TAG, "CashIn: ${shiftInfo.cashIn} < ${jsonObject.params().optSum(sumField)}")
                        throw TokenException(Exception("В кассе недостаточно наличных для выполнения операции"), 46)
                    }
                }
                if (jsonObject.cmd() == "sale") {
                    val totalCashSum = jsonObject.params().optSum("total_cash_sum")
                    val cashIn = jsonObject.params().optSum("cash_in_sum")
                    // Example: cash_in_sum 50 and total_cash_sum 42.5 give change 7.5. If the
                    // shift holds 5, the sale is refused with code 46.
                    val change = (cashIn - totalCashSum).roundMoney()
                    // проверка наличных при возможной выдаче сдачи
                    if (change.compareTo(shiftInfo.cashIn) > 0) {
                        Log.d(TAG, "CashIn: $change > ${shiftInfo.cashIn}")
                        throw TokenException(Exception("В кассе недостаточно наличных для выдачи сдачи"), 46)
                    }
                }
            }

            if (command == "update_blocked_status") {
                val blockedOperator = jsonObject.params().optBoolean("blocked_operator", false)
                val blockedKKO = jsonObject.params().optBoolean("blocked_kko", false)
                // Maps the two flags to one status: both set gives BLOCKED_BOTH, operator only
                // BLOCKED_OPERATOR, device only BLOCKED_SKKO, neither UNBLOCKED.
                val newBlockedStatus = if (blockedOperator) {
                    if (blockedKKO) ShiftInfo.BLOCKED_BOTH else ShiftInfo.BLOCKED_OPERATOR
                } else {
                    if (blockedKKO) ShiftInfo.BLOCKED_SKKO else ShiftInfo.UNBLOCKED
                }

                // блокировка из-за работы РУП
                if (newBlockedStatus != shiftInfo.blockedStatus) {
                    // A new device-side block cannot be written directly from an unblocked or
                    // operator-only state. It is raised as BLOCKED_BY_RUP, and
                    // saveBlockedByReasonEvent then sets the flag and records the event.
                    if ((shiftInfo.blockedStatus == ShiftInfo.UNBLOCKED || shiftInfo.blockedStatus == ShiftInfo.BLOCKED_OPERATOR) && blockedKKO) {
                        throw TokenException(Exception(""), EventParam.BLOCKED_BY_RUP.code() + Response.BLOCKED_BY_REASON)
                    }
                    shiftInfo.blockedStatus = newBlockedStatus
                    SkoManager.saveShiftInfo(shiftInfo)
                }
                val appSettings = ApplicationSettings()
                // Stored even when the status is unchanged; a missing field clears the reasons to
                // an empty string.
                appSettings.blockReasons = jsonObject.params().optString("block_reasons", "")
                response = Response().addSuccess()

            } else {
                // исполнение операции
                shiftInfo.docDate = operationDate
                // Every other command, checkable or not, is executed with the shift record stamped
                // with the operation date.
                response = Controller.execute(Controller.QueryParams(operationDate, command, jsonObject.params(), shiftInfo))
            }
        } catch (ex: CertificateVerificationException) {
            ex.printStackTrace()
            // An error code of 0 is a plain verification failure. Any other code is recorded as an
            // expired-certificate blocking event.
            if (ex.errorCode == 0) {
                response.addError(ex.message ?: "Не удалось проверить сертификат")
            } else {
                val tuple = saveBlockedByReasonEvent(EventParam.TSOK_EXPIRED.code() + Response.BLOCKED_BY_REASON, shiftInfo, operationDate)
                response.add(tuple.first, tuple.second)
            }
        } catch (ex: TokenAuthorizationException) {
            ex.printStackTrace()
            response.addError("Неверный пин-код")
        } catch (ex: UnsupportedTokenTypeException) {
            ex.printStackTrace()
            response.addError(ex.message ?: "Неподдерживаемое устройство")
        } catch (ex: IOException) {
            ex.printStackTrace()
            response.addError(ex.message ?: "")
        } catch (ex: UnpluggedTokenException) {
            SkoManager.releaseToken()
            ex.printStackTrace()
            response.addError("СКО не подключен")
        } catch (ex: TokenException) {
            ex.printStackTrace()
            Log.e("errorCode", "${ex.errorCode} ${ex.message}")
            // Codes above the offset encode an EventParam and become stored blocking events.
            // BLOCKED_BY_OPERATOR keeps its own code, and any other code is reported as
            // ERROR_RESPONSE.
            if (ex.errorCode > Response.BLOCKED_BY_REASON) {
                val tuple = saveBlockedByReasonEvent(ex.errorCode, shiftInfo, operationDate)
                response.add(tuple.first, tuple.second)
            } else {
                response.add(if (ex.errorCode == Response.BLOCKED_BY_OPERATOR) ex.errorCode else Response.ERROR_RESPONSE, ex.message ?: "Ошибка СКО c кодом ${ex.errorCode}")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            response.addError(ex.message ?: "Неизвестная ошибка")
        }

        // Reached on every path through the catch clauses, so the lock taken for a lockSKO command
        // is released. sendDocuments then runs for both successful and failed commands.
        unlockSkoForCommand(command)
        SkoApplication.getApplication().sendDocuments()
        return response
    }

    //получение нового кода, когда устройство заблокировано
    private fun saveBlockedByReasonEvent(errorCode: Int, shiftInfo: ShiftInfo, operationDate: Date): Pair<Int, String> {

        //Если есть код ошибки > 3000 (ошибки ТСОК) то не исполняем команду, а возвращаем исключение,
        // например, "Касса заблокирована из-за РУП"

        var event = Event(operationDate, eventType = EventType.CASHBOX_BLOCKED, eventParam = EventParam.entries.firstOrNull { it.code() == errorCode - Response.BLOCKED_BY_REASON } ?: EventParam.UNDEFINED)
        // The event parameter is recovered by subtracting the offset, so EventParam.X.code() +
        // BLOCKED_BY_REASON maps back to X. A code matching no entry is stored as UNDEFINED.
        val events = listOf(event)
        shiftInfo.docDate = operationDate
        // A device-side block also sets the BLOCKED_SKKO bit in the stored shift, so later
        // checkBlockedStatus checks refuse commands.
        if (event.eventParam === EventParam.BLOCKED_BY_RUP) {
            shiftInfo.blockedStatus = shiftInfo.blockedStatus or ShiftInfo.BLOCKED_SKKO
        }
        val result = SkoManager.saveEvent(events, shiftInfo)
        // If the blocking event cannot be saved, an overflow event is written in its place and
        // becomes the reported result. This is skipped when the event already is the overflow
        // event.
        if (!result && event.eventParam !== EventParam.MEMORY_OVERFLOW) {
            // переполнение
            event = Event.createMemoryOverflowEvent(operationDate)
            val list = listOf(event)
            shiftInfo.docDate = operationDate
            SkoManager.saveEvent(list, shiftInfo)
        }
        // The returned code uses the same offset scheme as the thrown codes, paired with the
        // event's attachment text as the message.
        return Pair(event.eventParam.code() + Response.BLOCKED_BY_REASON, event.attachment())
    }

    /**
     * Only query is supported; getType, insert, delete and update throw
     * UnsupportedOperationException.
     */
    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    // ожидание захвата СКО для команд, требующих блокировки
    private fun lockSkoForCommand(command: String) {
        if (command.isCheckableCommand()) {
            val commandMeta = command.getCommandMeta()!!
            if (commandMeta.lockSKO) {
                Log.d(TAG, "Ожидание блокировки СКО для выполнения команды $command")
                var ms = 1L
                // Polls with this provider as owner, sleeping 1 ms between attempts, and blocks
                // the calling thread until the token lock is obtained.
                while (!SkoManager.tryLockToken(this)) {
                    Thread.sleep(1L)
                    ms = (if (ms > 1000L) 1L else ms) * 2
                }
                Log.d(TAG, "СКО заблокировано для выполнения команды $command")
            }
        }
    }

    /**
     * Uses the same metadata test as lockSkoForCommand, so the token is freed only for commands
     * that took the lock, under the same owner.
     */
    private fun unlockSkoForCommand(command: String) {
        if (command.isCheckableCommand()) {
            val commandMeta = command.getCommandMeta()!!
            if (commandMeta.lockSKO) {
                SkoManager.freeToken(this)
            }
        }
    }
}
