/*
 * Turns ShiftInfo totals into a shift report in two forms: a binary record appended to the
 * SkoDocument header, and a JSON object extending the parent's JSON. Both forms read the
 * organisation UNP and device id from the token registration info through SkoManager.getToken(),
 * so a token must be reachable whenever either form is produced. Counts and sums come straight
 * from ShiftInfo, and some of them, such as salesSum() and refundSum(), are method calls on it
 * rather than fields.
 */
package by.calrimex.titan.fiscalservice.data

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException
import by.calrimex.titan.fiscalservice.extensions.put
import by.calrimex.titan.fiscalservice.extensions.put3Bytes
import by.calrimex.titan.fiscalservice.extensions.putMoney
import by.calrimex.titan.fiscalservice.extensions.sdf
import by.calrimex.titan.fiscalservice.managers.SkoManager

import java.io.IOException

import org.json.JSONObject

/**
 * The parent receives the shift's date, cashier and number, so docDate and number in both outputs
 * come from info.
 */
class ShiftReport @Throws(Exception::class) constructor(val info: ShiftInfo)
    : SkoDocument(info.docDate, DocumentType.SHIFT_REPORT, info.cashier, info.number) {

    /**
     * Field order and widths form the record layout, and moving a field shifts every field after
     * it. Most counts are written as 2 bytes via toShort, and the marked-item sale and refund
     * counts as 3 bytes via put3Bytes. The sales count appears twice, once before the constant 1
     * byte and "BYN" and once after them. A zero byte closes the record.
     */
    @Throws(TokenException::class, UnpluggedTokenException::class, IOException::class)
    override fun toByteArray(): ByteArray = super.toByteArray()
            .put(SkoManager.getToken().tokenRegistrationInfo.unp.toInt())
            .put(SkoManager.getToken().tokenRegistrationInfo.deviceId.toInt())
            .put(info.openDate)
            .put(docDate)
            .put(number.toShort())
            .put(info.salesCount().toShort())
            .put(info.firstSaleNumber)
            .put(info.lastSaleNumber)
            .put(1.toByte())
            .put("BYN")
            .put(info.salesCount().toShort())
            .putMoney(info.salesSum())
            .putMoney(info.saleCashlessSum)
            .putMoney(info.saleCashSum)
            .put(info.refundCount.toShort())
            .putMoney(info.refundSum())
            .put(info.depositCount.toShort())
            .putMoney(info.depositSum)
            .put(info.withdrawCount.toShort())
            .putMoney(info.withdrawSum)
            .put(info.issuingCashCount.toShort())
            .putMoney(info.issuingCashSum)
            .put(info.cancellationCount.toShort())
            .putMoney(info.cancellationSum)
            .put(info.rollbackCount.toShort())
            .putMoney(info.rollbackSum())
            .put(info.correctionCount.toShort())
            .putMoney(info.correctionSum)
            .put3Bytes(info.saleSiMarkedCount)
            .putMoney(info.saleSiMarkedSum)
            .put3Bytes(info.saleUkzMarkedCount)
            .putMoney(info.saleUkzMarkedSum)
            .put3Bytes(info.refundSiMarkedCount)
            .put3Bytes(info.refundUkzMarkedCount)
            .put(info.rollbackSiMarkedCount.toShort())
            .put(info.rollbackUkzMarkedCount.toShort())
            .put(0.toByte())

    /**
     * Mirrors the binary record under snake_case keys. It also adds sales_other_sum, which the
     * binary record does not carry, and it has no keys for the constant byte or the closing zero
     * byte.
     */
    override fun toJson(): JSONObject = super.toJson().apply {
        put("organisation_unp", SkoManager.getToken().tokenRegistrationInfo.unp)
        put("cash_register_id", SkoManager.getToken().tokenRegistrationInfo.deviceId)
        put("number", info.number)
        put("currency", "BYN")
        put("shift_open_date", info.openDate.let { sdf.format(it) })
        // While the shift is still open, close date is an empty string; once info.opened is false
        // it is docDate in the shared sdf format.
        put("shift_close_date", docDate.takeIf { !info.opened }?.let { sdf.format(it) } ?: "")
        put("sales_count", info.salesCount())
        put("first_sale_number", info.firstSaleNumber)
        put("last_sale_number", info.lastSaleNumber)
        put("sales_sum", info.salesSum())
        put("sales_cashless_sum", info.saleCashlessSum)
        put("sales_cash_sum", info.saleCashSum)
        put("sales_other_sum", info.saleOtherSum)
        put("refund_count", info.refundCount)
        put("refund_sum", info.refundSum())
        put("deposit_count", info.depositCount)
        put("deposit_sum", info.depositSum)
        put("withdraw_count", info.withdrawCount)
        put("withdraw_sum", info.withdrawSum)
        put("issuing_cash_count", info.issuingCashCount)
        put("issuing_cash_sum", info.issuingCashSum)
        put("cancellation_count", info.cancellationCount)
        put("cancellation_sum", info.cancellationSum)
        put("rollback_count", info.rollbackCount)
        put("rollback_sum", info.rollbackSum())
        put("correction_count", info.correctionCount)
        put("correction_sum", info.correctionSum)
        put("sales_si_marked_count", info.saleSiMarkedCount)
        put("sales_si_marked_sum", info.saleSiMarkedSum)
        put("sales_ukz_marked_count", info.saleUkzMarkedCount)
        put("sales_ukz_marked_sum", info.saleUkzMarkedSum)
        put("refund_si_marked_count", info.refundSiMarkedCount)
        put("refund_ukz_marked_count", info.refundUkzMarkedCount)
        put("rollback_si_marked_count", info.rollbackSiMarkedCount)
        put("rollback_ukz_marked_count", info.rollbackUkzMarkedCount)
    }

}
