/*
 * Checks SupabaseApi's requests, its row mapping and its error handling against TestBackend. Each
 * test sets only the routes it needs, and any GET without a route is answered with an empty array.
 */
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
        // Each request, whatever its method, carries both configured headers.
        backend.calls.forEach { c -> SupabaseConfig.HEADERS.forEach { (k, v) -> assertEquals(v, c.headers[k]) } }
    }

    @Test fun fetchMessagesMapsRows() {
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":8,"content":"hi","created_at":"t2","image_url":" ","image_source":null},{"id":"7","content":"小明：你好",
                "created_at":"t1","deleted":true,"pinned":true,"reply_to":3,"image_url":"https://i/x.png","image_source":"up"}]""")
        }
        // The rows arrive newest first and come back oldest first. An id sent as the string "7"
        // still parses. A blank image_url and a null image_source become null, absent flags become
        // false, and content with no colon gets the default sender.
        assertEquals(listOf(
            ChatMessage(7, "小明：你好", "t1", true, true, 3, "https://i/x.png", "up", "小明", "你好"),
            ChatMessage(8, "hi", "t2", false, false, null, null, null, "匿名", "hi"),
        ), runBlocking { api.fetchMessages() })
    }

    @Test fun fetchMessagesGetsTheNewest500_oldestFirst() {
        backend.on("GET /rest/v1/messages") { c -> // the server holds ids 1..501 and sorts and limits as asked
            val ids = (1..501L).let { if ("order=created_at.desc" in c.query) it.reversed() else it.toList() }.take(500)
            json(ids.joinToString(",", "[", "]") { """{"id":$it,"content":"a：m$it"}""" })
        }
        assertEquals((2..501L).toList(), runBlocking { api.fetchMessages() }.map { it.id })
    }

    @Test fun httpErrorsAreFailures() {
        backend.on("POST /rest/v1/authorized_users") { json("""{"code":"23505"}""", 409) }
        backend.on("PATCH /rest/v1/messages") { json("""{"message":"denied"}""", 403) }
        backend.on("GET /rest/v1/messages") { json("""{"message":"down"}""", 500) }
        // The failed writes, answered 409 and 403, come back as false, while the failed fetch
        // throws with the status in its message.
        assertEquals(false, runBlocking { api.createAuthorizedUser("a@example.com") })
        assertEquals(false, runBlocking { api.recallMessage(1) })
        assertEquals("HTTP 500", runCatching { runBlocking { api.fetchMessages() } }.exceptionOrNull()?.message)
    }

    @Test fun aiPointsFromRowElse50() {
        // With no route, the server answers an empty array, so with no row the points default to
        // 50.
        assertEquals(50, runBlocking { api.getAiPoints("阿红") })
        backend.on("GET /rest/v1/ai_points") { json("""[{"points":12}]""") }
        assertEquals(12, runBlocking { api.getAiPoints("阿红") })
    }
}
