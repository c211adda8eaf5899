/*
 * Gives each document kind a one-byte type code. Subclasses such as Event, MoneyOrder and Rollback
 * pick their kind when they call the SkoDocument constructor.
 */
package by.calrimex.titan.fiscalservice.data

enum class DocumentType {
    SALE {
        override fun byteType() = 0x0A.toByte()
    },
    DEPOSIT {
        override fun byteType() = 0x0B.toByte()
    },
    WITHDRAW {
        override fun byteType() = 0x0C.toByte()
    },
    REFUND {
        override fun byteType() = 0x0D.toByte()
    },
    ROLLBACK {
        override fun byteType() = 0x0E.toByte()
    },
    SHIFT_REPORT {
        override fun byteType() = 0x0F.toByte()
    },
    ISSUING_CASH {
        override fun byteType() = 0x10.toByte()
    },
    /**
     * Values from 0x80 up wrap when cast, so 0xF0.toByte() is -16 as a signed Byte.
     */
    EVENT {
        override fun byteType() = 0xF0.toByte()
    },
    AUX_CHECK_DATA {
        override fun byteType() = 0xF1.toByte()
    },
    SHIFT_INFO {
        override fun byteType() = 0xF2.toByte()
    };

    abstract fun byteType(): Byte

}
