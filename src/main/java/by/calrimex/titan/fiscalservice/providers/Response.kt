/*
 * Builds a two-column cursor of a status code and a description text. Callers read these rows back
 * by the "response" and "description" column names. Each add method appends one row and returns
 * the same cursor, so calls can be chained.
 */
package by.calrimex.titan.fiscalservice.providers

import android.database.MatrixCursor
import org.json.JSONObject

class Response : MatrixCursor(arrayOf("response", "description")) {
    fun add(code: Int, description: String): Response {
        addRow(arrayOf(code, description))
        return this
    }

    fun addError(error: String): Response {
        addRow(arrayOf(ERROR_RESPONSE, error))
        return this
    }

    fun addAborted(reason: String): Response {
        addRow(arrayOf(ABORTED_RESPONSE, reason))
        return this
    }

    /**
     * The default empty object serializes to "{}", so a success row from this overload always
     * carries parseable JSON text.
     */
    fun addSuccess(data: JSONObject = JSONObject()): Response {
        addRow(arrayOf(OK_RESPONSE, data.toString()))
        return this
    }

    fun addSuccess(data: String): Response {
        addRow(arrayOf(OK_RESPONSE, data))
        return this
    }

    companion object {
        const val OK_RESPONSE = 0
        const val ABORTED_RESPONSE = 1
        const val ERROR_RESPONSE = 2

        const val BLOCKED_BY_OPERATOR = 2000
        const val BLOCKED_BY_REASON = 3000
    }
}
