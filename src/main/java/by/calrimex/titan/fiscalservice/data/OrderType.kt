/*
 * Maps each money order kind to the DocumentType of the same name, which MoneyOrder passes to
 * SkoDocument.
 */
package by.calrimex.titan.fiscalservice.data

enum class OrderType {
    DEPOSIT {
        override fun docType() = DocumentType.DEPOSIT
    },
    WITHDRAW {
        override fun docType() = DocumentType.WITHDRAW
    },
    ISSUING_CASH {
        override fun docType() = DocumentType.ISSUING_CASH
    };

    abstract fun docType(): DocumentType
}
