/*
 * Readers for command JSON. A missing cmd reads as an empty string, and missing params as an empty
 * object.
 */
package by.calrimex.titan.fiscalservice.extensions

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Missing and whitespace-only values both count as invalid.
 */
fun JSONObject.isStringValid(key: String) = optString(key, "").isNotEmpty() && optString(key, "").isNotBlank()

fun JSONObject.cmd() = optString("cmd", "")
fun JSONObject.params() = this.optJSONObject("params") ?: JSONObject()

fun JSONObject.optSum(key: String) = optBigDecimal(key).roundMoney()
@JvmName("optSumOf") fun optSum(json: JSONObject, key: String) = json.optSum(key)
fun JSONObject.optQuantity(key: String) = optBigDecimal(key).roundQuantity()
/**
 * A missing key reads as zero. Strings may use a decimal comma, but a non-numeric string throws.
 */
fun JSONObject.optBigDecimal(key: String) = when {
    !has(key) -> BigDecimal(0.0)
    get(key) is String -> BigDecimal(getString(key).replace(",", "."))
    get(key) is Int -> BigDecimal(getInt(key))
    else -> BigDecimal(getDouble(key))
}
