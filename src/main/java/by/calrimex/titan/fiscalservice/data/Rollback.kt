/*
 * Represents a rollback of a check: its number, the items it covers and its payment totals, built
 * directly or from JSON. toByteArray chains the SkoDocument header, the check number, each item's
 * bytes in list order, one money value and putZero(12).
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.optSum
import by.calrimex.titan.fiscalservice.extensions.put
import by.calrimex.titan.fiscalservice.extensions.putMoney
import by.calrimex.titan.fiscalservice.extensions.putZero
import by.calrimex.titan.fiscalservice.extensions.roundMoney

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

class Rollback(
        val checkNumber: Int,
        val items: List<RollbackItem>,
        var totalCashlessSum: BigDecimal,
        var totalCasSum: BigDecimal,
        var totalOtherSum: BigDecimal
) : SkoDocument(type = DocumentType.ROLLBACK) {

    companion object {
        private fun parseItems(jsonObject: JSONObject): MutableList<RollbackItem> {
            val items = mutableListOf<RollbackItem>()
            // A missing items array yields an empty list, and optJSONObject returns null for
            // entries that are not objects, so mapNotNull skips them.
            val itemsJson = jsonObject.optJSONArray("items") ?: JSONArray()
            (0 until itemsJson.length())
                    .mapNotNull(itemsJson::optJSONObject)
                    .mapTo(items, ::RollbackItem)
            return items
        }
    }

    constructor(jsonObject: JSONObject)
            : this(
            jsonObject.optInt("check_number"),
            parseItems(jsonObject),
            jsonObject.optSum("total_cashless_sum"),
            jsonObject.optSum("total_cash_sum"),
            jsonObject.optSum("total_other_sum")
    )

    override fun toByteArray(): ByteArray {
        var res = super.toByteArray()
                .put(checkNumber)
        items.forEach { res = res.put(it.toByteArray()) }
        return res
                .putMoney(totalCasSum.add(totalCashlessSum).roundMoney())
                .putZero(12)
    }
}
