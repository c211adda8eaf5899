/*
 * Holds a list of mark codes and a name, read from the JSON keys "mark_codes" and "name", and
 * writes them into a byte array that starts with a flag byte.
 */
package by.calrimex.titan.fiscalservice.data

import by.calrimex.titan.fiscalservice.extensions.put
import org.json.JSONObject

data class RollbackItem(
    val markCodes: List<String> = emptyList(),
    val name: String = ""
) {

    constructor(jsonObject: JSONObject) : this (

        jsonObject.optJSONArray("mark_codes")?.run {
            List(length()) {
                optString(it)
            }
        } ?: listOf(),

        jsonObject.optString("name")
    )

    fun toByteArray(): ByteArray {

        var code = 0

        // The first byte depends only on how many codes there are: 0x14 for one, 0x1C for two, and
        // 0 for none or more than two. The codes follow, the first with size 256 and the rest with
        // 64, then the name with 50.
        when(markCodes.size){
            1 -> code = code or 0x14
            2 -> code = code or 0x1C
        }
        var result = byteArrayOf(code.toByte())

        markCodes.forEachIndexed { i, item ->
            result = result.put(item, if (i == 0) 256 else 64)
        }
        result = result.put(name, 50)

        return result
    }
}
