/*
 * Holds the command names the fiscal service accepts as string constants, each optionally tagged
 * with CheckCommandOn flags. The string values match the literal keys of Controller's handler map,
 * so changing a value here means changing that key too, or the command is reported as unknown.
 * Constants with no annotation carry no flags at all.
 */
package by.calrimex.titan.fiscalservice.providers

class Commands {

    companion object {

        @CheckCommandOn(lockSKO = true)
        internal const val CMD_AUTH = "auth"

        /**
         * Cash commands name the request field holding their amount in checkCashInField; here that
         * field is "sum".
         */
        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true, checkCashInField = "sum")
        internal const val CMD_ISSUING_CASH = "issuing_cash"

        /**
         * Query and the other unannotated commands below set no flags, so they run the same
         * whether a shift is open or closed.
         */
        internal const val CMD_QUERY = "query"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_DEPOSIT = "deposit"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true, checkCashInField = "sum")
        internal const val CMD_WITHDRAW = "withdraw"

        @CheckCommandOn(lockSKO = true)
        internal const val CMD_SET_PIN = "set_pin"

        internal const val CMD_DEVICE_INFO = "device_info"

        /**
         * Opening a shift asks for a closed shift instead of an open one, and check24hours is left
         * off, unlike the sale-type commands.
         */
        @CheckCommandOn(checkClosedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_OPEN_SHIFT = "open_shift"

        /**
         * Closing a shift keeps only the open-shift, free-space, lock and notify flags; blocked
         * status and the time limits are not listed.
         */
        @CheckCommandOn(checkOpenedShift = true, checkFreeSpace = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_CLOSE_SHIFT = "close_shift"

        internal const val CMD_SHIFT_INFO = "shift_info"

        /**
         * The X report asks only for an open shift: no lock and no success notification.
         */
        @CheckCommandOn(checkOpenedShift = true)
        internal const val CMD_X_REPORT = "x_report"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_SALE = "sale"

        /**
         * Refund names "total_cash_sum" as its cash field, where withdraw and issuing_cash use
         * "sum".
         */
        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true, checkCashInField = "total_cash_sum")
        internal const val CMD_REFUND = "refund"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_CORRECTION = "correction"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_CANCELLATION = "cancellation"

        @CheckCommandOn(checkOpenedShift = true, checkBlockedStatus = true, checkFreeSpace = true, check24hours = true, check7days = true, verifyCertifacte = true, lockSKO = true, notifyOnSuccess = true)
        internal const val CMD_ROLLBACK = "rollback"

        internal const val CMD_FW_INFO = "fw_info"

        internal const val CMD_FW_GET = "fw_get"

        @CheckCommandOn(lockSKO = true)
        internal const val CMD_FW_UPDATE = "fw_update"

        internal const val CMD_UPDATE_CRL = "update_crl"

        /**
         * Events need free space and the lock, but have no shift condition.
         */
        @CheckCommandOn(checkFreeSpace = true, lockSKO = true)
        internal const val CMD_EVENT = "event"

        internal const val CMD_TEST_CONNECTION = "test_connection"

        internal const val CMD_SEND_DOCUMENTS = "send_documents"

        internal const val CMD_SEND_TELEMETRY = "send_telemetry"

        internal const val CMD_SYNC = "sync"

        internal const val CMD_UPDATE_BLOCKED_STATUS = "update_blocked_status"
    }

}
