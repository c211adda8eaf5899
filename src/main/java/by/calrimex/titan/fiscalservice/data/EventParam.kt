/*
 * Lists the parameters an event can carry. Each has a numeric code, sent as a string in the JSON
 * Parameter field, and a Russian text that Event.attachment appends after the event type.
 */
package by.calrimex.titan.fiscalservice.data

enum class EventParam {
    /**
     * Code 0 with empty text is the default for Event, so attachment adds no separator for it.
     */
    UNDEFINED {
        override fun code() = 0
        override fun toString() = ""
    },
    TOKEN_BROKEN {
        override fun code() = 100
        override fun toString() = "Неисправность СКО"
    },
    MEMORY_OVERFLOW {
        override fun code() = 101
        override fun toString() = "Переполнение памяти СКО"
    },
    SHIFT_CLOSE_ERROR {
        override fun code() = 102
        override fun toString() = "Ошибка формирования Z-отчета"
    },
    TSOK_EXPIRED {
        override fun code() = 103
        override fun toString() = "Завершение действия ТСОК"
    },
    UNSENDED_DATA_7DAY {
        override fun code() = 104
        override fun toString() = "Не передача данных более 7 суток"
    },
    SHIFT_OPENED_MORE24_HOURS {
        override fun code() = 105
        override fun toString() = "Смена открыта более 24 часов"
    },
    BLOCKED_BY_RUP {
        override fun code() = 106
        override fun toString() = "ПК заблокирована по команде из ЦОД СККО"
    };

    abstract fun code(): Int
}
