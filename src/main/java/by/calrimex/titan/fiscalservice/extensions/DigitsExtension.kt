/*
 * Rounding and text formatting for money (two decimals) and quantities (three decimals); rounding
 * is always half-up. The D variants swap a comma for a period, so locales with a decimal comma
 * still produce a period.
 */
package by.calrimex.titan.fiscalservice.extensions

import java.math.BigDecimal
import java.math.RoundingMode

fun BigDecimal.formatMoney() = "%.2f".format(this)
fun Double.formatMoney() = "%.2f".format(this)
/**
 * BigDecimal(this) keeps the double's exact binary value, while roundMoneyBD goes through
 * toString. So 1.005 gives 1.0 here but 1.01 from roundMoneyBD.
 */
fun Double.roundMoney() = BigDecimal(this).roundMoney().toDouble()
fun Double.roundMoneyBD() = this.toString().toBigDecimal().roundMoney()
fun BigDecimal.roundMoney() = this.setScale(2, RoundingMode.HALF_UP)
@JvmName("roundMoneyOf") fun roundMoney(value: BigDecimal) = value.roundMoney()
fun BigDecimal.formatMoneyD() = formatMoney().replace(",", ".")
fun Double.formatMoneyD() = formatMoney().replace(",", ".")

fun BigDecimal.formatQuantity() = "%.3f".format(this)
fun Double.formatQuantity() = "%.3f".format(this)
fun Double.roundQuantity() = BigDecimal(this).roundQuantity().toDouble()
fun BigDecimal.roundQuantity() = this.setScale(3, RoundingMode.HALF_UP)
fun BigDecimal.formatQuantityD() = formatQuantity().replace(",", ".")
fun Double.formatQuantityD() = formatQuantity().replace(",", ".")
