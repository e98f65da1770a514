/*
 * Tests ChatViewModel against a stubbed backend: parsing the message list, picking up server-side
 * recalls by polling, posting with the nickname prefix and reply id, the AI mention flow with
 * point charges, and daily sign-in. Each test sets the nickname in Prefs before building the view
 * model through vm. The store keeps every instance so tearDown can stop polling before the backend
 * stops. Handlers are swapped mid-test, and the view model's next request sees the new one.
 */
package app.weldario.chat.ui.chat

import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.aiReply
import app.weldario.chat.TestBackend.Companion.json
import app.weldario.chat.data.ChatMessage
import app.weldario.chat.data.Prefs
import app.weldario.chat.data.waitUntil
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val backend = TestBackend().start()
    private val store = ViewModelStore() // clear() ends the view model's polling
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() { store.clear(); backend.stop() }

    private fun vm(nick: String): ChatViewModel {
        Prefs(app).nickname = nick
        return ChatViewModel(app).also { store.put("vm", it) }
    }
    /**
     * Returns request bodies in call order, which the assertions compare as exact JSON strings.
     */
    private fun posts(path: String) = backend.calls("POST", path).map { it.body }

    @Test fun loadsMessages_marksOwn_andPinned() {
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":3,"content":"阿红:嗨"},{"id":2,"content":"阿红：公告","pinned":true},{"id":1,"content":"小明：大家好"}]""")
        }
        val vm = vm("阿红")
        waitUntil { !vm.uiState.value.loading }
        val s = vm.uiState.value
        // The server lists messages newest first by id, and the view model shows them oldest
        // first. The nick is split from the text at either an ASCII or a full-width colon.
        assertEquals(listOf("小明", "阿红", "阿红"), s.messages.map { it.nick })
        assertEquals(listOf("大家好", "公告", "嗨"), s.messages.map { it.text })
        // A message is the user's own when its nick equals the Prefs nickname, so both messages
        // from the set nickname count.
        assertEquals(listOf(false, true, true), s.messages.map { it.isSelf })
        assertEquals(2L, s.pinnedMessage?.id)
    }

    @Test fun recallOnServerReachesLoadedMessageAndPinnedBanner() {
        backend.on("GET /rest/v1/messages") { json("""[{"id":1,"content":"小明：大家好","pinned":true}]""") }
        val vm = vm("阿红")
        waitUntil { vm.uiState.value.messages.isNotEmpty() }
        // After the first load the handler marks the same message deleted; the next poll must
        // carry that flag into both the list and the pinned banner.
        backend.on("GET /rest/v1/messages") { json("""[{"id":1,"content":"小明：大家好","pinned":true,"deleted":true}]""") }
        waitUntil { vm.uiState.value.messages.any { it.deleted == true } }
        assertEquals(listOf(1L to true), vm.uiState.value.messages.map { it.id to it.deleted })
        assertEquals(true, vm.uiState.value.pinnedMessage?.deleted)
    }

    @Test fun sendPostsNickAndReplyTo_thenClearsReply() {
        backend.on("POST /rest/v1/messages") { json("""[{"id":9}]""", 201) }
        val vm = vm("阿红")
        vm.setReplyingTo(ChatMessage(id = 4))
        vm.sendMessage("收到")
        waitUntil { vm.uiState.value.replyingTo == null }
        // Content joins nick and text with a full-width colon, and a successful post returns
        // replyingTo to null.
        assertEquals(listOf("""{"content":"阿红：收到","reply_to":4}"""), posts("/rest/v1/messages"))

        backend.on("POST /rest/v1/messages") { json("""{"message":"down"}""", 500) }
        vm.setReplyingTo(ChatMessage(id = 4))
        vm.sendMessage("再试")
        waitUntil { vm.uiState.value.toast != null }
        assertEquals("发送失败：HTTP 500", vm.uiState.value.toast)
        // A failed post toasts the HTTP status and leaves the reply target set.
        assertEquals(4L, vm.uiState.value.replyingTo?.id)
    }

    @Test fun sendWithoutNickname_onlyToasts() {
        val vm = vm("")
        vm.sendMessage("你好")
        waitUntil { true }
        // With an empty nickname the send stops at a toast and makes no POST.
        assertEquals("请先设置昵称", vm.uiState.value.toast)
        assertTrue(backend.calls.none { it.method == "POST" })
    }

    @Test fun atAi_chargesPointsByLength_andPostsReply() {
        backend.on("GET /rest/v1/ai_points") { json("""[{"points":30}]""") }
        backend.on("POST /ai") { aiReply("你好呀") }
        val vm = vm("阿红")
        vm.sendMessage("@AI 你好，请用三句话介绍一下回声洞的历史好吗") // 22 chars after the mention: cost 2
        waitUntil { posts("/rest/v1/messages").isNotEmpty() && !vm.uiState.value.aiResponding }
        vm.sendMessage("@ai 在吗") // short: cost 1
        waitUntil { posts("/rest/v1/messages").size == 2 && !vm.uiState.value.aiResponding }
        // The stubbed balance is always 30, so the charges give 30-2=28 and 30-1=29. The view
        // model therefore rereads the balance before each charge rather than subtracting from its
        // last value, which the at least three GETs also show.
        assertEquals(listOf("""{"nick":"阿红","points":28}""", """{"nick":"阿红","points":29}"""), posts("/rest/v1/ai_points"))
        // Each AI answer is posted as a plain message under the AI nick with an ASCII colon and no
        // reply_to.
        assertEquals(List(2) { """{"content":"AI助手:你好呀"}""" }, posts("/rest/v1/messages"))
        assertTrue(backend.calls("GET", "/rest/v1/ai_points").size >= 3)
        // The AI request for the second question puts the sender's nick and 说： before the text.
        assertTrue(posts("/ai")[1].contains("阿红说：在吗"))
    }

    @Test fun atAiWithoutPoints_postsSystemMessage_noAiCall() {
        backend.on("GET /rest/v1/ai_points") { json("""[{"points":0}]""") }
        val vm = vm("阿红")
        vm.sendMessage("@AI 在吗")
        waitUntil { posts("/rest/v1/messages").isNotEmpty() && !vm.uiState.value.aiResponding }
        val sent = posts("/rest/v1/messages").single()
        assertTrue(sent, sent.startsWith("""{"content":"系统：""") && "积分已用完" in sent)
        // With zero points the view model posts only a system message, calling neither the AI nor
        // the points write.
        assertEquals(0, backend.calls("POST", "/ai").size + posts("/rest/v1/ai_points").size)
    }

    @Test fun signinAddsFiftyToServerPoints_onlyOncePerDay() {
        // The first read fails, so the UI keeps its default 50; the server holds 80 in an existing row.
        val reads = java.util.concurrent.atomic.AtomicInteger()
        backend.on("GET /rest/v1/ai_points") { if (reads.getAndIncrement() == 0) json("[]", 500) else json("""[{"points":80}]""") }
        backend.on("POST /rest/v1/ai_points") { c ->
            if ("resolution=merge-duplicates" in c.headers["Prefer"].orEmpty()) json("", 201) else json("""{"code":"23505"}""", 409)
        }
        val vm = vm("阿红")
        waitUntil { reads.get() == 1 }
        assertEquals(50, vm.uiState.value.myPoints)
        vm.doSignin()
        waitUntil { vm.uiState.value.toast != null }
        assertEquals("签到成功，+50 AI 积分", vm.uiState.value.toast)
        // The balance is reread at sign-in: 80+50=130, not the UI's 50+50.
        assertEquals(listOf("""{"nick":"阿红","points":130}"""), posts("/rest/v1/ai_points"))
        assertEquals(1, posts("/rest/v1/ai_signin").size)

        // Once ai_signin returns a row, a second sign-in is refused, and the POST total stays at
        // two: the points write and the sign-in record from the first.
        backend.on("GET /rest/v1/ai_signin") { json("""[{"id":1}]""") }
        vm.clearToast()
        vm.doSignin()
        waitUntil { vm.uiState.value.toast != null }
        assertEquals("今天已经签过到了", vm.uiState.value.toast)
        assertEquals(2, backend.calls.count { it.method == "POST" })
    }
}
