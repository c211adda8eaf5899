/*
 * Builds a sale-type document. The JSON constructor reads the items and the money totals. Init
 * rejects an empty item list and sets each item's flMark from its mark codes and barcode.
 * toByteArray adds the item bytes and the totals after the bytes from SkoDocument. The document
 * type given at construction decides both how items are parsed and how the output is laid out.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.put
import by.calrimex.titan.fiscalservice.extensions.putMoney
import by.calrimex.titan.fiscalservice.extensions.putZero
import by.calrimex.titan.fiscalservice.extensions.roundMoney
import by.calrimex.titan.fiscalservice.extensions.optSum
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

class Sale (
    documentType: DocumentType,
    var items: List<SaleItem> = emptyList(),
    var sum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var discountSum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var markupSum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var totalSum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var totalCashlessSum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var totalCasSum: BigDecimal = 0.toBigDecimal().roundMoney(),
    var totalOtherSum: BigDecimal = 0.toBigDecimal().roundMoney()

): SkoDocument(type = documentType) {

    /**
     * mapNotNull drops entries in "items" that are not objects. A missing array gives an empty
     * list, which init then rejects.
     */
    constructor(documentType: DocumentType, jsonObject: JSONObject): this(
        documentType,
        (jsonObject.optJSONArray("items") ?: JSONArray()).run {
            (0 until length()).mapNotNull(::optJSONObject).map {
                SaleItem(it, documentType)
            }
        },
        jsonObject.optSum("sum"),
        jsonObject.optSum("discount_sum"),
        jsonObject.optSum("markup_sum"),
        jsonObject.optSum("total_sum"),
        jsonObject.optSum("total_cashless_sum"),
        jsonObject.optSum("total_cash_sum"),
        jsonObject.optSum("total_other_sum")
    )

    init {

        if (items.isEmpty()){
            throw Exception("Документ должен содержать хотя бы 1 товар!")
        }

        items.forEach {

            // For example, no mark codes and a 13-character barcode gives 0x00, while a
            // 14-character barcode gives 0x10. One code gives 0x14, and two or more give 0x1C.
            it.flMark = when {

                (it.markCodes.isEmpty() && it.barcode.length < 14) -> 0x00
                (it.markCodes.isEmpty()) -> 0x10

                (it.markCodes.size == 1) -> 0x14
                else -> 0x1C
            }
        }
    }


    override fun toByteArray(): ByteArray {

        var result = super.toByteArray()

        // Only SALE documents write the item count, as a short, before the items.
        if (type == DocumentType.SALE){
            result = result.put(items.size.toShort())
        }

        items.forEach {
            result = result.put(it.toByteArray(type))
        }

        // SALE writes a zero after the items, then seven totals, then putZero(30). Any other type
        // writes only four totals, in a different order, with cash before cashless.
        return when (type) {

            DocumentType.SALE -> {
                result
                    .put(0)
                    .putMoney(sum)
                    .putMoney(discountSum)
                    .putMoney(markupSum)
                    .putMoney(totalSum)
                    .putMoney(totalCashlessSum)
                    .putMoney(totalCasSum)
                    .putMoney(totalOtherSum)
                    .putZero(30)
            }

            else -> {
                result
                    .putMoney(totalSum)
                    .putMoney(totalCasSum)
                    .putMoney(totalCashlessSum)
                    .putMoney(totalOtherSum)
            }
        }
    }
}
