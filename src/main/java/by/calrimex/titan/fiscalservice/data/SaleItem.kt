/*
 * Models one receipt line: the JSON constructor reads it from request input and derives the stored
 * amounts, and toByteArray writes it as a binary record. Both take a DocumentType, and only SALE
 * adds discount and markup, so the same type should be passed to each to keep the amounts and the
 * layout consistent.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.put
import by.calrimex.titan.fiscalservice.extensions.putMoney
import by.calrimex.titan.fiscalservice.extensions.putQuantity
import by.calrimex.titan.fiscalservice.extensions.roundMoney
import by.calrimex.titan.fiscalservice.extensions.roundQuantity
import by.calrimex.titan.fiscalservice.extensions.optQuantity
import by.calrimex.titan.fiscalservice.extensions.optSum

import java.math.BigDecimal

import org.json.JSONObject

data class SaleItem(
        var section: Int,
        var markCodes: List<String> = emptyList(),
        var barcode: String = "",
        var flMark: Int = 0,
        var name: String = "",
        var quantity: BigDecimal = BigDecimal(0).roundQuantity(),
        var sum: BigDecimal = BigDecimal(0).roundMoney(),
        var discountSum: BigDecimal = BigDecimal(0).roundMoney(),
        var markupSum: BigDecimal = BigDecimal(0).roundMoney()
) {

    /**
     * For SALE, sum becomes the gross amount before adjustments: total_sum minus markup_sum plus
     * discount_sum, e.g. total 9.00, markup 1.00, discount 2.00 gives 10.00. Other types store
     * total_sum as is and zero both adjustments. flMark is always 0 here, and a missing mark_codes
     * array gives an empty list.
     */
    constructor(jsonObject: JSONObject, type: DocumentType) : this(jsonObject.optInt("section"),
            mutableListOf<String>().apply { jsonObject.optJSONArray("mark_codes")?.let { for (i in 0 until it.length()) add(it.optString(i)) } },
            jsonObject.optString("barcode"), 0, jsonObject.optString("name"),
            jsonObject.optQuantity("quantity"),
            if (type == DocumentType.SALE) jsonObject.optSum("total_sum").subtract(jsonObject.optSum("markup_sum"))
                    .add(jsonObject.optSum("discount_sum")).roundMoney()
            else jsonObject.optSum("total_sum"),
            if (type == DocumentType.SALE) jsonObject.optSum("discount_sum") else BigDecimal.ZERO.roundMoney(),
            if (type == DocumentType.SALE) jsonObject.optSum("markup_sum") else BigDecimal.ZERO.roundMoney())

    fun toByteArray(type: DocumentType): ByteArray {
        var res = byteArrayOf(section.toByte())
        res = res.put(flMark.toByte())
        // the first mark code gets a 256-byte field, the rest 64 bytes each
        markCodes.forEachIndexed { index: Int, s: String -> res = res.put(s, 256.takeIf { index == 0 } ?: 64) }

        // Builds a 14-digit code whose first digit marks the kind: 3 for "service", 4 for
        // "certificate", 1 for an ordinary barcode padded to 13 digits (e.g. "123" gives
        // "10000000000123"). An empty barcode gives all zeros, and with flMark above 0 the barcode
        // is only padded to 14.
        val field12: String = when {
            flMark > 0 -> barcode.padStart(14, '0')
            barcode == "service" -> "3".padEnd(14, '0')
            barcode == "certificate" -> "4".padEnd(14, '0')
            barcode.isEmpty() -> "".padStart(14, '0')
            else -> "1" + barcode.padStart(13, '0')
        }

        // pack the 14 digits as 7 BCD bytes
        for (idx in 0..6)
            // The even-position digit goes into the high nibble and the next digit into the low
            // nibble, so "10" becomes 0x10; a non-digit character makes toInt throw
            // NumberFormatException.
            res = res.put((field12.substring(2*idx, 2*idx+1).toInt().shl(4)
                    or field12.substring(2*idx+1, 2*idx+2).toInt()).toByte())

        // The name goes into a 50-byte field, followed by quantity and sum.
        res = res.put(name, 50).putQuantity(quantity).putMoney(sum)

        // Only SALE records carry the two adjustment fields, matching the constructor, which
        // zeroes them for other types.
        if (type == DocumentType.SALE)
            res = res.putMoney(discountSum).putMoney(markupSum)

        return res
    }

}
