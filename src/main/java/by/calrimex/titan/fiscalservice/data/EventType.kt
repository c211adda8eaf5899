/*
 * Lists the event kinds, each with the numeric Code written into Event JSON and a Russian text
 * that starts the Attachment field.
 */
package by.calrimex.titan.fiscalservice.data

enum class EventType {
    CASHBOX_BLOCKED {
        override fun toString() = "Блокировка кассового оборудования"
        override fun code() = 0x0003
    },
    TSOK_DATE_BEFORE {
        override fun toString() = "Время завершения действия ТСОК"
        override fun code() = 0x03ED
    },
    SKO_ON {
        override fun toString() = "Включение СКО"
        override fun code() = 0x03F2
    },
    SKO_OFF {
        override fun toString() = "Выключение СКО"
        override fun code() = 0x03F3
    },
    SKO_IDENTITFICATION_ERROR {
        override fun toString() = "Ошибка идентификации СКО"
        override fun code() = 0x03F6
    },
    SHIFT_OPENED {
        override fun toString() = "Смена открыта"
        override fun code() = 0x001A
    },
    SHIFT_CLOSED {
        override fun toString() = "Смена закрыта"
        override fun code() = 0x001B
    };

    /**
     * Codes are plain Ints, so the hex literals go into the JSON as decimal numbers; for example,
     * 0x0003 becomes 3.
     */
    abstract fun code(): Int
}
