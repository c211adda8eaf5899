/*
 * Runs a custom POST request through SkoManager's proxy fiscal client and records the outcome in
 * the Response the caller passed in. The request body and headers are built on the calling
 * coroutine, and only the client creation and execution move to the IO dispatcher. Every outcome,
 * including exceptions, ends as an addSuccess or addError on that same Response.
 */
package by.calrimex.titan.fiscalservice.providers

import android.util.Log

import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody
import by.calrimex.titan.fiscalservice.managers.SkoManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Sends the custom query through the fiscal proxy client and writes the outcome into [response].
 */
suspend fun Controller.Companion.runQuery(queryParams: Controller.QueryParams, response: Response): Response {
    return try {
        val uri = queryParams.data.optString("uri")
        // A missing or non-object "body" becomes an empty object. The same object is both hashed
        // into the Secret header and sent as the body.
        val body = queryParams.data.optJSONObject("body") ?: JSONObject()

        Log.d("CustomRequest", "Build request uri: ${queryParams.data.optString("uri")}")

        // Client carries the device serial, or "" without device info, and Secret is
        // generateSecret's MD5 over serial, body and device id.
        HttpRequest.Builder()
            .url(uri)
            .post(HttpRequestBody("application/json", body.toString().encodeToByteArray()))
            .addHeader("Accept", "application/json")
            .addHeader("Client", SkoManager.deviceInfo?.serialNumber ?: "")
            .addHeader("Secret", Controller.generateSecret(body))
            .build()
            .let {
                Log.d("CustomRequest", "Send request uri: ${queryParams.data.optString("uri")}")

                // Blocking network work runs on Dispatchers.IO, so the caller's runBlocking thread
                // only waits.
                val res = withContext(Dispatchers.IO) {
                    Log.d("CustomRequest", "Create proxy factory uri: ${queryParams.data.optString("uri")}")
                    // A null factory makes the assertion throw, and the outer catch turns that
                    // into an error Response.
                    val factory = SkoManager.proxyFiscalClientFactory()!!
                    Log.d("CustomRequest", "Create client uri: ${queryParams.data.optString("uri")}")
                    val client = factory.createClient()
                    Log.d("CustomRequest", "Execute request uri: ${queryParams.data.optString("uri")}")
                    client.execute(it)
                }

                Log.d("CustomRequest", "Check response uri: ${queryParams.data.optString("uri")}")

                if (res != null) {
                    // Any status other than 200, such as 201 or 204, counts as a failure. The
                    // server's body is only logged and is not returned to the caller.
                    if (res.code != 200) {
                        Log.e("CustomRequest uri: ${queryParams.data.optString("uri")}",
                                "Не удалось получить данные. [${res.code}] ${res.body.decodeToString()}")
                        return response.addError("Не удалось получить данные")
                    } else {
                        // Success carries the raw response body text unchanged.
                        return response.addSuccess(res.body.decodeToString())
                    }

                } else {
                    Log.e("CustomRequest", "Сервер не отвечает uri: ${queryParams.data.optString("uri")}")
                    return response.addError("Сервер не отвечает")
                }
            }

    } catch (e: Exception) {
        // The exception message is stringified, so an exception without a message is reported as
        // the text "null".
        Log.e("CustomRequest", e.message.toString())
        response.addError(e.message.toString())
    }
}
