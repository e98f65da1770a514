/*
 * Sends a passcode email through the EmailJS REST endpoint and reports whether it was accepted.
 * sendCode builds the JSON body from the EmailJsConfig IDs and the template fields, posts it with
 * OkHttp on the IO dispatcher, and turns the outcome into a Boolean.
 */
package app.weldario.chat.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The default client waits up to 15 seconds to connect and 30 seconds for each read; a caller may
 * pass its own client instead.
 */
class EmailClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) {

    /**
     * Returns true only for a 2xx response; a network error, timeout or JSON error also gives
     * false, so a caller cannot tell the causes apart.
     */
    suspend fun sendCode(toEmail: String, passcode: String, expireText: String): Boolean {
        // execute() blocks, so it runs on the IO dispatcher rather than on the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("service_id", EmailJsConfig.SERVICE_ID)
                    .put("template_id", EmailJsConfig.TEMPLATE_ID)
                    .put("user_id", EmailJsConfig.PUBLIC_KEY)
                    .put("template_params", JSONObject()
                        .put("to_email", toEmail)
                        .put("passcode", passcode)
                        .put("time", expireText)
                    )
                val req = Request.Builder()
                    .url(EmailJsConfig.API_URL)
                    .header("Content-Type", "application/json")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // use closes the response, which frees its connection.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }
    }
}
