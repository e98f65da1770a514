/*
 * Checks AiClient's model fallback against TestBackend, which points ai.url at the mock server's
 * /ai path. Each route picks its answer by which model name appears in the request body. models()
 * recovers the order in which models were tried from the recorded POST bodies.
 */
package app.weldario.chat.data

import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.aiReply
import app.weldario.chat.TestBackend.Companion.json
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

// Robolectric: in a plain JVM, coroutines probe android.os.Build, whose failed init breaks later Robolectric classes.
@RunWith(RobolectricTestRunner::class)
class AiClientTest {
    private val backend = TestBackend().start()
    private val msgs = listOf(AiClient.ChatMsg("user", "你好"))
    private fun models() = backend.calls("POST", "/ai").map { JSONObject(it.body).getString("model") }

    @After fun tearDown() = backend.stop()

    @Test fun firstModelFailing_secondAnswers() {
        // The first model gets HTTP 500, so chat reports two attempts and returns the second
        // model's answer.
        backend.on("POST /ai") { if ("glm-4-flash\"" in it.body) json("{}", 500) else aiReply("回答") }
        val progress = mutableListOf<Pair<String, Int>>()
        assertEquals("回答", runBlocking { AiClient().chat(msgs) { m, n -> progress += m to n } })
        assertEquals(listOf("glm-4-flash" to 1, "glm-4.7-flash" to 2), progress)
        assertEquals(listOf("glm-4-flash", "glm-4.7-flash"), models())
        // Every attempt carries the configured key as the bearer token.
        backend.calls.forEach { assertEquals("Bearer ${AiConfig.API_KEY}", it.headers["Authorization"]) }
    }

    @Test fun emptyReplyFallsBack_allFailingThrowsWithMessage() {
        backend.on("POST /ai") { if ("glm-4-flash\"" in it.body) aiReply("") else aiReply("第二") }
        assertEquals("第二", runBlocking { AiClient().chat(msgs) })
        backend.on("POST /ai") { json("{}", 500) }
        val e = runCatching { runBlocking { AiClient().chat(msgs) } }.exceptionOrNull()
        assertTrue(e is IOException && !e.message.isNullOrBlank())
        // Four calls in order: the first chat tried both models, with the first answering blank,
        // and the second chat failed on both.
        assertEquals(listOf("glm-4-flash", "glm-4.7-flash").let { it + it }, models())
    }
}
