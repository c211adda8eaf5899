/*
 * Represents a cash deposit, withdrawal or cash issue, typed through orderType.docType();
 * toByteArray chains the base header, putMoney(sum) and putZero(12).
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.putMoney
import by.calrimex.titan.fiscalservice.extensions.putZero
import by.calrimex.titan.fiscalservice.extensions.roundMoney
import by.calrimex.titan.fiscalservice.extensions.optSum

import java.math.BigDecimal

import org.json.JSONObject

class MoneyOrder(
        val orderType: OrderType,
        val sum: BigDecimal
) : SkoDocument(type = orderType.docType()) {

    /**
     * Only this JSON path rounds the sum; the primary constructor keeps the sum as given.
     */
    constructor(orderType: OrderType, jsonObject: JSONObject)
            : this(orderType, jsonObject.optSum("sum").roundMoney())

    override fun toByteArray(): ByteArray = super.toByteArray()
            .putMoney(sum)
            .putZero(12)
}
