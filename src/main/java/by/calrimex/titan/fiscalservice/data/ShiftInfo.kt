/*
 * ShiftInfo keeps running totals for one shift. It counts and sums deposits, withdrawals, cash
 * issuing, sales, refunds, rollbacks, cancellations and corrections, and it tracks cash on hand
 * and the income balance. An instance is built from defaults or restored from a JSON object, and
 * it is written back to JSON with the same keys or to bytes as the superclass header followed by
 * that JSON text. Callers pass each processed document to one of the updateInfo overloads, which
 * change the public fields in place and round every sum they update with roundMoney. Sales count
 * and combined cash-plus-cashless sums are computed on demand, not stored.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.emptyDate
import by.calrimex.titan.fiscalservice.extensions.optSum
import by.calrimex.titan.fiscalservice.extensions.roundMoney
import by.calrimex.titan.fiscalservice.extensions.sdf

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.Date

import org.json.JSONObject

/**
 * Every counter and sum starts at zero and every date at emptyDate, so a fresh instance is an
 * empty shift; blockedStatus is expected to hold one of the companion constants.
 */
class ShiftInfo(
    docDate: Date = Date(),
    number: Int = 0,
    cashier: String = "",
    var opened: Boolean = false,
    var blockedStatus: Int = UNBLOCKED,
    var openDate: Date = emptyDate,
    var cashIn: BigDecimal = roundMoney(BigDecimal(0)),
    var depositCount: Int = 0,
    var depositSum: BigDecimal = roundMoney(BigDecimal(0)),
    var withdrawCount: Int = 0,
    var withdrawSum: BigDecimal = roundMoney(BigDecimal(0)),
    var firstSaleNumber: Int = 0,
    var lastSaleNumber: Int = 0,
    var saleCashlessSum: BigDecimal = roundMoney(BigDecimal(0)),
    var saleCashSum: BigDecimal = roundMoney(BigDecimal(0)),
    var saleOtherSum: BigDecimal = roundMoney(BigDecimal(0)),
    var refundCount: Int = 0,
    var refundCashlessSum: BigDecimal = roundMoney(BigDecimal(0)),
    var refundCashSum: BigDecimal = roundMoney(BigDecimal(0)),
    var refundOtherSum: BigDecimal = roundMoney(BigDecimal(0)),
    var issuingCashCount: Int = 0,
    var issuingCashSum: BigDecimal = roundMoney(BigDecimal(0)),
    var cancellationCount: Int = 0,
    var cancellationSum: BigDecimal = roundMoney(BigDecimal(0)),
    var rollbackCount: Int = 0,
    var rollbackCashlessSum: BigDecimal = roundMoney(BigDecimal(0)),
    var rollbackCashSum: BigDecimal = roundMoney(BigDecimal(0)),
    var rollbackOtherSum: BigDecimal = roundMoney(BigDecimal(0)),
    var correctionCount: Int = 0,
    var correctionSum: BigDecimal = roundMoney(BigDecimal(0)),
    var saleSiMarkedCount: Int = 0,
    var saleSiMarkedSum: BigDecimal = roundMoney(BigDecimal(0)),
    var saleUkzMarkedCount: Int = 0,
    var saleUkzMarkedSum: BigDecimal = roundMoney(BigDecimal(0)),
    var refundSiMarkedCount: Int = 0,
    var refundUkzMarkedCount: Int = 0,
    var rollbackSiMarkedCount: Int = 0,
    var rollbackUkzMarkedCount: Int = 0,
    var lastRolledBackSale: Int = 0,
    var incomeBalance: BigDecimal = roundMoney(BigDecimal(0)),
) : SkoDocument(docDate, DocumentType.SHIFT_INFO, cashier, number) {
    // These are values for blockedStatus; numerically BLOCKED_BOTH equals BLOCKED_SKKO OR
    // BLOCKED_OPERATOR (1 | 2 = 3).
    companion object {
        const val UNBLOCKED = 0
        const val BLOCKED_SKKO = 1
        const val BLOCKED_OPERATOR = 2
        const val BLOCKED_BOTH = 3
    }

    // Arguments are positional, so their order must match the primary constructor exactly; a new
    // field must be inserted at the same position here. Missing keys fall back to zero, false or
    // an empty string.
    constructor(data: JSONObject) : this(
        try {
            // If the date is missing or unparsable, sdf.parse throws and the shift falls back to
            // emptyDate instead of failing construction.
            sdf.parse(data.optString("date"))
        } catch (e: Exception) {
            emptyDate
        },
        data.optInt("number", 0),
        data.optString("cashier", ""),
        data.optBoolean("shift_is_opened", false),
        data.optInt("blocked", 0),
        try {
            sdf.parse(data.optString("shift_open_date"))
        } catch (e: Exception) {
            emptyDate
        },
        optSum(data, "cash_in_sum"),
        data.optInt("deposit_count", 0),
        optSum(data, "deposit_sum"),
        data.optInt("withdraw_count", 0),
        optSum(data, "withdraw_sum"),
        data.optInt("first_sale_number", 0),
        data.optInt("last_sale_number", 0),
        optSum(data, "sales_cashless_sum"),
        optSum(data, "sales_cash_sum"),
        optSum(data, "sales_other_sum"),
        data.optInt("refund_count", 0),
        optSum(data, "refund_cashless_sum"),
        optSum(data, "refund_cash_sum"),
        optSum(data, "refund_other_sum"),
        data.optInt("issuing_cash_count", 0),
        optSum(data, "issuing_cash_sum"),
        data.optInt("cancellation_count", 0),
        optSum(data, "cancellation_sum"),
        data.optInt("rollback_count", 0),
        optSum(data, "rollback_cashless_sum"),
        optSum(data, "rollback_cash_sum"),
        optSum(data, "rollback_other_sum"),
        data.optInt("correction_count", 0),
        roundMoney(optSum(data, "correction_sum")),
        data.optInt("sales_si_marked_count", 0),
        roundMoney(optSum(data, "sales_si_marked_sum")),
        data.optInt("sales_ukz_marked_count", 0),
        roundMoney(optSum(data, "sales_ukz_marked_sum")),
        data.optInt("refund_si_marked_count", 0),
        data.optInt("refund_ukz_marked_count", 0),
        data.optInt("rollback_si_marked_count", 0),
        data.optInt("rollback_ukz_marked_count", 0),
        data.optInt("last_rolled_back_sale", 0),
        optSum(data, "income_balance")
    )

    // Starts from the superclass JSON and adds or overwrites the keys that the JSON constructor
    // reads, so the output can be fed back to that constructor.
    override fun toJson(): JSONObject {
        return super.toJson().apply {
            put("date", sdf.format(docDate))
            put("number", number)
            put("shift_is_opened", opened)
            put("cashier", cashier)
            put("blocked", blockedStatus)
            put("shift_open_date", sdf.format(openDate))
            put("cash_in_sum", cashIn)
            put("deposit_count", depositCount)
            put("deposit_sum", depositSum)
            put("withdraw_count", withdrawCount)
            put("withdraw_sum", withdrawSum)
            put("first_sale_number", firstSaleNumber)
            put("last_sale_number", lastSaleNumber)
            put("sales_cashless_sum", saleCashlessSum)
            put("sales_cash_sum", saleCashSum)
            put("sales_other_sum", saleOtherSum)
            put("refund_count", refundCount)
            put("refund_cashless_sum", refundCashlessSum)
            put("refund_cash_sum", refundCashSum)
            put("refund_other_sum", refundOtherSum)
            put("issuing_cash_count", issuingCashCount)
            put("issuing_cash_sum", issuingCashSum)
            put("cancellation_count", cancellationCount)
            put("cancellation_sum", cancellationSum)
            put("rollback_count", rollbackCount)
            put("rollback_cashless_sum", rollbackCashlessSum)
            put("rollback_cash_sum", rollbackCashSum)
            put("rollback_other_sum", rollbackOtherSum)
            put("correction_count", correctionCount)
            put("correction_sum", correctionSum)
            put("sales_si_marked_count", saleSiMarkedCount)
            put("sales_si_marked_sum", saleSiMarkedSum)
            put("sales_ukz_marked_count", saleUkzMarkedCount)
            put("sales_ukz_marked_sum", saleUkzMarkedSum)
            put("refund_si_marked_count", refundSiMarkedCount)
            put("refund_ukz_marked_count", refundUkzMarkedCount)
            put("rollback_si_marked_count", rollbackSiMarkedCount)
            put("rollback_ukz_marked_count", rollbackUkzMarkedCount)
            put("last_rolled_back_sale", lastRolledBackSale)
            put("income_balance", incomeBalance)
        }
    }

    // The JSON text is encoded with Kotlin's default UTF-8 and appended after the superclass
    // header. The buffer is sized to exactly header plus JSON, so array() returns those bytes with
    // no padding.
    override fun toByteArray(): ByteArray {
        val header = super.toByteArray()
        val json = this.toJson().toString().toByteArray()
        val byteBuffer = ByteBuffer.allocate(
            header.size + json.size
        )
        byteBuffer.put(header)
        byteBuffer.put(json)

        return byteBuffer.array()
    }

    // firstSaleNumber of 0 means no sale has been recorded yet. Otherwise the count assumes
    // consecutive numbering: first 101 and last 105 give 5.
    fun salesCount(): Int {
        if (firstSaleNumber == 0) return 0
        return lastSaleNumber - firstSaleNumber + 1
    }

    // Only cashless and cash are added; saleOtherSum is left out. For example, 10.50 cashless plus
    // 4.25 cash gives 14.75. refundSum and rollbackSum below follow the same rule.
    fun salesSum(): BigDecimal {
        return roundMoney(saleCashlessSum + saleCashSum)
    }

    fun refundSum(): BigDecimal {
        return roundMoney(refundCashlessSum + refundCashSum)
    }

    fun rollbackSum(): BigDecimal {
        return roundMoney(rollbackCashlessSum + rollbackCashSum)
    }

    // Only positive amounts count: a zero sum leaves both the count and the total unchanged. The
    // two checks are independent, so one document can raise both the cancellation and the
    // correction counters.
    fun updateInfo(document: Cancellation) {
        if (document.cancellationSum > BigDecimal.ZERO) {
            cancellationCount++
            cancellationSum = roundMoney(cancellationSum + document.cancellationSum)
        }
        if (document.correctionsSum > BigDecimal.ZERO) {
            correctionCount++
            correctionSum = roundMoney(correctionSum + document.correctionsSum)
        }
    }


    // The branch is chosen by runtime type; a document that is none of MoneyOrder, Sale or
    // Rollback changes nothing.
    fun updateInfo(document: SkoDocument) {
        if (document is MoneyOrder) {
            // Order types other than these three fall through to the empty else and leave the
            // totals untouched.
            when (document.orderType) {
                OrderType.DEPOSIT -> {
                    depositCount++
                    depositSum = roundMoney(depositSum + document.sum)
                    // A deposit adds to cash on hand, while withdrawals and cash issuing below
                    // subtract from it.
                    cashIn = roundMoney(cashIn + document.sum)
                }
                OrderType.WITHDRAW -> {
                    withdrawCount++
                    withdrawSum = roundMoney(withdrawSum + document.sum)
                    cashIn = roundMoney(cashIn - document.sum)
                }
                OrderType.ISSUING_CASH -> {
                    issuingCashCount++
                    issuingCashSum = roundMoney(issuingCashSum + document.sum)
                    cashIn = roundMoney(cashIn - document.sum)
                }
                else -> {}
            }
        } else if (document is Sale) {
            // Any Sale whose type is not SALE is handled in the else branch as a refund.
            if (document.type == DocumentType.SALE) {
                // firstSaleNumber is set once, by the first sale while it is still 0;
                // lastSaleNumber then follows every later sale.
                if (firstSaleNumber == 0) {
                    firstSaleNumber = document.number
                }
                lastSaleNumber = document.number
                saleCashlessSum = roundMoney(saleCashlessSum + document.totalCashlessSum)
                saleCashSum = roundMoney(saleCashSum + document.totalCasSum)
                saleOtherSum = roundMoney(saleOtherSum + document.totalOtherSum)
                // Only the cash part of the sale enters cashIn; cashless and other payments do not
                // change the drawer total.
                cashIn = roundMoney(cashIn + document.totalCasSum)
                for (item in document.items) {
                    // An item counts once no matter how many mark codes it carries. Only the SI
                    // counters change here; the UKZ fields keep whatever was loaded from JSON.
                    if (item.markCodes.isNotEmpty()) {
                        saleSiMarkedCount++
                        saleSiMarkedSum = roundMoney(saleSiMarkedSum + item.sum)
                    }
                }
                // incomeBalance grows by the full totalSum of a sale, including the other-payment
                // part. Refunds and rollbacks never reduce it in this method.
                incomeBalance = roundMoney(incomeBalance + document.totalSum)
            } else {
                // Refunds record no marked sum, only the count of marked items.
                refundCount++
                refundCashlessSum =
                    roundMoney(refundCashlessSum + document.totalCashlessSum)
                refundCashSum = roundMoney(refundCashSum + document.totalCasSum)
                refundOtherSum = roundMoney(refundOtherSum + document.totalOtherSum)
                // Only the cash part of a refund leaves the drawer, so only totalCasSum is
                // subtracted from cashIn.
                cashIn = roundMoney(cashIn - document.totalCasSum)
                for (item in document.items) {
                    if (item.markCodes.isNotEmpty()) {
                        refundSiMarkedCount++
                    }
                }
            }
        } else if (document is Rollback) {
            // A rollback mirrors the refund branch: it subtracts cash from cashIn and counts
            // marked items without a sum.
            rollbackCount++
            rollbackCashlessSum =
                roundMoney(rollbackCashlessSum + document.totalCashlessSum)
            rollbackCashSum = roundMoney(rollbackCashSum + document.totalCasSum)
            rollbackOtherSum = roundMoney(rollbackOtherSum + document.totalOtherSum)
            cashIn = roundMoney(cashIn - document.totalCasSum)
            for (item in document.items) {
                if (item.markCodes.isNotEmpty()) {
                    rollbackSiMarkedCount++
                }
            }
            // The field is overwritten on every rollback, so it always holds the checkNumber of
            // the most recent one.
            lastRolledBackSale = document.checkNumber
        }
    }
}
