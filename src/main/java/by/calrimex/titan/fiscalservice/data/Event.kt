/*
 * Describes a token event: a type, an optional parameter and its own date, which starts equal to
 * the document date but can be changed. toJson reads the serial number and device id from
 * SkoManager, so device info and a token must be ready before it runs. toByteArray appends that
 * JSON text after the SkoDocument header.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.sdfWithT
import by.calrimex.titan.fiscalservice.managers.SkoManager

import java.nio.ByteBuffer
import java.util.Date

import org.json.JSONObject

class Event(
        docDate: Date,
        var eventDate: Date = docDate,
        val eventType: EventType,
        val eventParam: EventParam = EventParam.UNDEFINED
) : SkoDocument(docDate, DocumentType.EVENT) {

    companion object {
        fun createMemoryOverflowEvent(docDate: Date): Event = Event(docDate, eventType = EventType.CASHBOX_BLOCKED, eventParam = EventParam.MEMORY_OVERFLOW)
    }

    fun attachment(): String {
        // For example, CASHBOX_BLOCKED with MEMORY_OVERFLOW yields both texts joined by " - ",
        // while a parameter with empty text leaves only the type text.
        val separator = if (eventParam.toString().isNotEmpty()) " - $eventParam" else ""
        return "$eventType$separator"
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("TokenSerial", SkoManager.deviceInfo!!.serialNumber)
        val deviceId = SkoManager.getToken().getTokenRegistrationInfo().deviceId
        json.put("CashRegisterId", deviceId.toLong())
        json.put("DocDate", sdfWithT.format(eventDate))
        json.put("Code", eventType.code())
        json.put("Parameter", eventParam.code().toString())
        json.put("Attachment", attachment())
        return json
    }

    override fun toByteArray(): ByteArray {

        val header = super.toByteArray()
        val data = toJson().toString().toByteArray()
        val byteBuffer: ByteBuffer = ByteBuffer.allocate(header.size + data.size)
        byteBuffer.put(header)
        byteBuffer.put(data)
        return byteBuffer.array()
    }
}
