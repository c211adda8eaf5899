package by.calrimex.titan.fiscalservice.providers

class Commands {

    companion object {

        internal const val CMD_AUTH = "auth"

        internal const val CMD_ISSUING_CASH = "issuing_cash"

        internal const val CMD_QUERY = "query"

        internal const val CMD_DEPOSIT = "deposit"

        internal const val CMD_WITHDRAW = "withdraw"

        internal const val CMD_SET_PIN = "set_pin"

        internal const val CMD_DEVICE_INFO = "device_info"

        internal const val CMD_OPEN_SHIFT = "open_shift"

        internal const val CMD_CLOSE_SHIFT = "close_shift"

        internal const val CMD_SHIFT_INFO = "shift_info"

        internal const val CMD_X_REPORT = "x_report"

        internal const val CMD_SALE = "sale"

        internal const val CMD_REFUND = "refund"

        internal const val CMD_CORRECTION = "correction"

        internal const val CMD_CANCELLATION = "cancellation"

        internal const val CMD_ROLLBACK = "rollback"

        internal const val CMD_FW_INFO = "fw_info"

        internal const val CMD_FW_GET = "fw_get"

        internal const val CMD_FW_UPDATE = "fw_update"

        internal const val CMD_UPDATE_CRL = "update_crl"

        internal const val CMD_EVENT = "event"

        internal const val CMD_TEST_CONNECTION = "test_connection"

        internal const val CMD_SEND_DOCUMENTS = "send_documents"

        internal const val CMD_SEND_TELEMETRY = "send_telemetry"

        internal const val CMD_SYNC = "sync"

        internal const val CMD_UPDATE_BLOCKED_STATUS = "update_blocked_status"
    }

}
