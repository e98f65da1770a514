/*
 * Sends a chat history to the completions endpoint and returns the first non-blank reply, trying
 * the models of AiConfig.MODELS in list order. chat runs that loop and reports each attempt
 * through onProgress. complete builds one JSON request, runs it blocking on the IO dispatcher and
 * reads the reply text from the response. A failed attempt is recorded and the loop moves on to
 * the next model; chat throws only after every model has failed or answered blank.
 */
package app.weldario.chat.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * GLM 对话客户端：默认 glm-4-flash，HTTP 错误、异常或空回复时切换 glm-4.7-flash。
 */
class AiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
) {

    data class ChatMsg(val role: String, val content: String)

    /** onProgress(model, attempt) is called before each try; attempts count from 1. */
    suspend fun chat(
        messages: List<ChatMsg>,
        onProgress: (model: String, attempt: Int) -> Unit = { _, _ -> },
    ): String {
        // Holds only the latest failure, so the thrown message names the last model tried.
        var lastError = ""
        AiConfig.MODELS.forEachIndexed { i, model ->
            onProgress(model, i + 1)
            try {
                val reply = complete(model, messages)
                if (reply.isNotBlank()) return reply
                lastError = "$model 返回为空"
            } catch (e: Exception) {
                lastError = "$model 调用失败：${e.message}"
            }
        }
        throw IOException("AI 服务暂时不可用（$lastError）")
    }

    private suspend fun complete(model: String, messages: List<ChatMsg>): String =
        withContext(Dispatchers.IO) {
            val msgs = JSONArray()
            messages.forEach { msgs.put(JSONObject().put("role", it.role).put("content", it.content)) }
            val body = JSONObject().put("model", model).put("messages", msgs)
            val req = Request.Builder()
                .url(AiConfig.API_URL)
                .header("Authorization", "Bearer ${AiConfig.API_KEY}")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // An empty body or a missing choices array makes these JSON calls throw, which
                // chat counts as a failed attempt. A missing content field instead gives an empty
                // string, which chat treats as a blank reply.
                JSONObject(resp.body?.string().orEmpty())
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content", "")
            }
        }
}
