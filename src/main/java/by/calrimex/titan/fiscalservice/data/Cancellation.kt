/*
 * Holds the cancellation and correction totals, which are zero by default; the JSON constructor
 * reads them through optSum from the keys cancellation_sum and correction_sum.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.optSum
import by.calrimex.titan.fiscalservice.extensions.roundMoney

import java.math.BigDecimal

import org.json.JSONObject

class Cancellation(
        val cancellationSum: BigDecimal = BigDecimal(0).roundMoney(),
        val correctionsSum: BigDecimal = BigDecimal(0).roundMoney()
) {
    constructor(jsonObject: JSONObject)
            : this(jsonObject.optSum("cancellation_sum"), jsonObject.optSum("correction_sum"))
}
