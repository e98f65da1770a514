/*
 * Wraps several Supabase PostgREST tables behind suspend functions for chat messages, nicknames,
 * authorized users, AI points, daily sign-ins and config values. Each call concatenates
 * SupabaseConfig.BASE with a path and query filters, adds SupabaseConfig.HEADERS, and goes through
 * execute. execute runs the blocking OkHttp call on the IO dispatcher and turns any non-2xx status
 * into an IOException. Request bodies are hand-built JSON strings that use Json.quote for string
 * values, and responses are read as arrays through JsonParser. Some public methods catch every
 * exception and return false, while others let the exception reach the caller.
 */
package app.weldario.chat.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase REST 接口：消息 / 昵称 / 用户鉴权 / AI 余额与签到 / 配置。
 */
class SupabaseApi(private val client: OkHttpClient = defaultClient()) {

    /**
     * Content type shared by every POST and PATCH body built with toRequestBody.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    companion object {
        // 连接超时 15s、读写超时 30s
        fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        // Row limit passed to the messages query in fetchMessages.
        const val MAX_MESSAGES = 500
    }

    /** 拼接基址并附加 SupabaseConfig 的请求头 */
    private suspend fun get(path: String): String {
        // The path is appended as-is, so it must start with "/" and any user-supplied query values
        // must already be encoded with enc.
        val req = Request.Builder().url(SupabaseConfig.BASE + path)
        SupabaseConfig.HEADERS.forEach { (k, v) -> req.header(k, v) }
        return execute(req.get().build())
    }

    /**
     * A Prefer header is sent only when prefer is non-null. For example, "return=representation"
     * asks PostgREST to echo the inserted rows back in the response.
     */
    private suspend fun post(path: String, body: String, prefer: String? = null): String {
        val req = Request.Builder().url(SupabaseConfig.BASE + path)
        SupabaseConfig.HEADERS.forEach { (k, v) -> req.header(k, v) }
        if (prefer != null) req.header("Prefer", prefer)
        return execute(req.post(body.toRequestBody(jsonMedia)).build())
    }

    private suspend fun patch(path: String, body: String, prefer: String? = null): String {
        val req = Request.Builder().url(SupabaseConfig.BASE + path)
        SupabaseConfig.HEADERS.forEach { (k, v) -> req.header(k, v) }
        if (prefer != null) req.header("Prefer", prefer)
        return execute(req.patch(body.toRequestBody(jsonMedia)).build())
    }

    /**
     * The body is read before the status check, and use closes the response on both paths. On
     * failure only the status code is kept in the exception message, for example "HTTP 409".
     */
    private suspend fun execute(req: Request): String = withContext(Dispatchers.IO) {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            text
        }
    }

    // ── 消息 ─────────────────────────────────────────────

    suspend fun fetchMessages(): List<ChatMessage> = withContext(Dispatchers.IO) {
        // Descending order plus the limit keeps the newest 500 rows. Reversing the array then
        // yields them oldest-first.
        val body = get(
            "/rest/v1/messages?select=id,content,created_at,deleted,pinned,reply_to,image_url,image_source" +
                "&order=created_at.desc&limit=$MAX_MESSAGES"
        )
        // 取最新的 MAX_MESSAGES 条，再按时间正序返回
        JsonParser.parseArray(body).reversed().map { obj ->
            val content = JsonParser.str(obj, "content")
            // The raw content is kept whole, and the pair returned by ChatMessage.parse fills nick
            // and text.
            val (nick, text) = ChatMessage.parse(content)
            // -1 is the default when reply_to is missing, and any negative value becomes a null
            // replyTo.
            val replyTo = JsonParser.long(obj, "reply_to", -1L)
            ChatMessage(
                id = JsonParser.long(obj, "id"),
                content = content,
                createdAt = JsonParser.str(obj, "created_at"),
                deleted = JsonParser.bool(obj, "deleted", false),
                pinned = JsonParser.bool(obj, "pinned", false),
                replyTo = if (replyTo >= 0) replyTo else null,
                imageUrl = JsonParser.str(obj, "image_url").takeIf { it.isNotBlank() },
                imageSource = JsonParser.str(obj, "image_source").takeIf { it.isNotBlank() },
                nick = nick,
                text = text,
            )
        }
    }

    /** 返回新消息 id（取不到则 null）。 */
    suspend fun sendMessage(text: String, replyTo: Long? = null): Long? =
        withContext(Dispatchers.IO) {
            // reply_to is left out when replyTo is null. For example, text "hi" with replyTo 7
            // becomes {"content":"hi","reply_to":7}.
            val body = buildString {
                append("{\"content\":").append(Json.quote(text))
                if (replyTo != null) append(",\"reply_to\":").append(replyTo)
                append("}")
            }
            val resp = post("/rest/v1/messages", body, prefer = "return=representation")
            // The id comes from the first echoed row, and an empty array yields null. HTTP errors
            // throw instead of returning null.
            JsonParser.parseArray(resp).firstOrNull()?.let { JsonParser.long(it, "id") }
        }

    /** 标记消息为已删除 */
    suspend fun recallMessage(id: Long): Boolean = withContext(Dispatchers.IO) {
        // Every exception, including a non-2xx status, is reported as false.
        try {
            patch("/rest/v1/messages?id=eq.$id", "{\"deleted\":true}", prefer = "return=minimal")
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── 昵称 / 用户 ──────────────────────────────────────

    suspend fun registerNickname(nick: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any failure of the insert, network or HTTP, returns false instead of throwing.
            post("/rest/v1/nicknames", "{\"nickname\":${Json.quote(nick)}}", prefer = "return=minimal")
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun findAuthorizedUser(email: String): AuthorizedUser? =
        withContext(Dispatchers.IO) {
            // The email is URL-encoded, so characters such as "+" or "&" cannot break the eq
            // filter.
            val body = get(
                "/rest/v1/authorized_users?email=eq.${enc(email)}&select=id,email,status&limit=1"
            )
            JsonParser.parseArray(body).firstOrNull()?.let {
                // A missing email falls back to the queried email, and a missing status falls back
                // to "active".
                AuthorizedUser(
                    id = JsonParser.long(it, "id"),
                    email = JsonParser.str(it, "email", email),
                    status = JsonParser.str(it, "status", "active"),
                )
            }
        }

    suspend fun createAuthorizedUser(email: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // No Prefer header is sent here, and the response body is ignored. Only success or
                // failure matters.
                post("/rest/v1/authorized_users", "{\"email\":${Json.quote(email)},\"status\":\"active\"}")
                true
            } catch (e: Exception) {
                false
            }
        }

    // ── AI 余额 / 签到 ───────────────────────────────────

    /** 无记录或无法解析时返回 50 */
    suspend fun getAiPoints(nick: String): Int = withContext(Dispatchers.IO) {
        val body = get("/rest/v1/ai_points?select=points&nick=eq.${enc(nick)}&limit=1")
        val existing = JsonParser.parseArray(body).firstOrNull()
        // points is read as text and then parsed. No row, or a value such as "abc", falls back to
        // 50.
        existing?.let { JsonParser.str(it, "points").toIntOrNull() } ?: 50
    }

    suspend fun setAiPoints(nick: String, points: Int): String =
        withContext(Dispatchers.IO) {
            // on_conflict=nick together with merge-duplicates makes this an upsert, so a second
            // call for the same nick overwrites points. Errors propagate, and the raw response
            // body is returned.
            post(
                "/rest/v1/ai_points?on_conflict=nick",
                "{\"nick\":${Json.quote(nick)},\"points\":$points}",
                prefer = "resolution=merge-duplicates",
            )
        }

    suspend fun hasSignedToday(nick: String, today: String): Boolean =
        withContext(Dispatchers.IO) {
            // today is inserted without encoding, so the caller must pass a URL-safe value.
            val body = get(
                "/rest/v1/ai_signin?select=id&nick=eq.${enc(nick)}&sign_date=eq.$today&limit=1"
            )
            // Any returned row counts as signed in.
            JsonParser.parseArray(body).isNotEmpty()
        }

    suspend fun signIn(nick: String, today: String): String = withContext(Dispatchers.IO) {
        // Nothing here checks for an existing sign-in, so callers pair this with hasSignedToday.
        // Failures throw.
        post("/rest/v1/ai_signin", "{\"nick\":${Json.quote(nick)},\"sign_date\":${Json.quote(today)}}")
    }

    // ── 通用配置 ─────────────────────────────────────────

    /** 取 app_config 某 key 的 value */
    suspend fun getConfig(key: String): String? = withContext(Dispatchers.IO) {
        val body = get("/rest/v1/app_config?key=eq.${enc(key)}&select=value&limit=1")
        // Returns null when no row matches the key.
        JsonParser.parseArray(body).firstOrNull()?.let { JsonParser.str(it, "value") }
    }

    /**
     * Uses form encoding, so a space becomes "+" and "@" becomes "%40".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 手写 JSON 字符串转义 */
    private object Json {
        // Escapes only the double quote, backslash, newline, carriage return and tab. All other
        // characters are appended unchanged, so a"b becomes "a\"b".
        fun quote(s: String): String {
            val sb = StringBuilder("\"")
            for (c in s) {
                when (c) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> sb.append(c)
                }
            }
            return sb.append("\"").toString()
        }
    }
}
