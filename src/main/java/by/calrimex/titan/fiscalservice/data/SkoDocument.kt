/*
 * Base for documents that render themselves two ways. toJson combines the document's own date,
 * cashier, number and uid with device and registration data read from SkoManager and
 * ApplicationSettings. toByteArray builds a binary header whose layout depends on type, chained
 * from the ByteArray put extensions.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.ApplicationSettings
import by.calrimex.titan.fiscalservice.extensions.emptyDate
import by.calrimex.titan.fiscalservice.extensions.getSubjectField
import by.calrimex.titan.fiscalservice.extensions.put
import by.calrimex.titan.fiscalservice.extensions.putZero
import by.calrimex.titan.fiscalservice.extensions.sdf
import by.calrimex.titan.fiscalservice.managers.SkoManager
import java.util.Date
import org.json.JSONObject

abstract class SkoDocument(var docDate: Date = emptyDate,
                           val type: DocumentType,
                           var cashier: String = "",
                           var number: Int = 0,
                           var uid: String = "") {
    /**
     * Being open, subclasses may override this and extend the object it returns.
     */
    open fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("date", sdf.format(docDate))
        result.put("cashier", cashier)
        result.put("number", number)
        result.put("uid", uid)
        val deviceInfo = SkoManager.deviceInfo
        // A null deviceInfo or serial number still writes the key, with an empty string as its
        // value.
        val serialNumber = deviceInfo?.serialNumber ?: ""
        result.put("serial_number", serialNumber)
        result.put("cash_register_id", SkoManager.getToken().tokenRegistrationInfo.deviceId)
        result.put("organisation_unp", SkoManager.getToken().tokenRegistrationInfo.unp)
        result.put("organisation_name", SkoManager.getToken().tokenRegistrationInfo.organizationName)
        // The configured address is used when it is not empty; only an empty one falls back to the
        // STREET subject field of the registration info.
        val objectAddress = ApplicationSettings().objectAddress.ifEmpty {
            SkoManager.getToken().tokenRegistrationInfo.getSubjectField("STREET")
        }
        result.put("object_address", objectAddress)
        result.put("object_info", ApplicationSettings().objectInfo)
        return result
    }
    open fun toByteArray(): ByteArray {
        var result: ByteArray
        when (type) {
            // Shift info and shift report are a single type byte.
            DocumentType.SHIFT_INFO, DocumentType.SHIFT_REPORT -> {
                result = byteArrayOf(type.byteType())
            }
            DocumentType.EVENT -> {
                // An event is the type byte followed by four zero bytes, 5 bytes in all.
                result = byteArrayOf(type.byteType()).putZero(4)
            }
            else -> {
                // Every other type is: type byte, 4-byte device id parsed with toInt (a
                // non-numeric id throws), cashier zero-padded or cut to 20 bytes, 4-byte number,
                // 6-byte date, then the 3 bytes of BYN, for 38 bytes in all.
                result = byteArrayOf(type.byteType()).put(SkoManager.getToken().tokenRegistrationInfo.deviceId.toInt())
                    .put(cashier, 20).put(number).put(docDate).put("BYN")
            }
        }
        return result
    }

}
