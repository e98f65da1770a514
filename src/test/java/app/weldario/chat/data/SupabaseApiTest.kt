package app.weldario.chat.data

import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.json
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: in a plain JVM, coroutines probe android.os.Build, whose failed init breaks later Robolectric classes.
@RunWith(RobolectricTestRunner::class)
class SupabaseApiTest {
    private val backend = TestBackend().start()
    private val api = SupabaseApi()

    @After fun tearDown() = backend.stop()

    @Test fun configHeadersOnGetPostPatch() {
        runBlocking { api.fetchMessages(); api.sendMessage("a：b"); api.recallMessage(1) }
        assertEquals(listOf("GET", "POST", "PATCH"), backend.calls.map { it.method })
        backend.calls.forEach { c -> SupabaseConfig.HEADERS.forEach { (k, v) -> assertEquals(v, c.headers[k]) } }
    }

    @Test fun fetchMessagesMapsRows() {
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":"7","content":"小明：你好","created_at":"t1","deleted":true,"pinned":true,"reply_to":3,
                "image_url":"https://i/x.png","image_source":"up"},{"id":8,"content":"hi","created_at":"t2","image_url":" "}]""")
        }
        assertEquals(listOf(
            ChatMessage(7, "小明：你好", "t1", true, true, 3, "https://i/x.png", "up", "小明", "你好"),
            ChatMessage(8, "hi", "t2", false, false, null, null, null, "匿名", "hi"),
        ), runBlocking { api.fetchMessages() })
    }

    @Test fun aiPointsFromRowElse50() {
        assertEquals(50, runBlocking { api.getAiPoints("阿红") })
        backend.on("GET /rest/v1/ai_points") { json("""[{"points":12}]""") }
        assertEquals(12, runBlocking { api.getAiPoints("阿红") })
    }
}
