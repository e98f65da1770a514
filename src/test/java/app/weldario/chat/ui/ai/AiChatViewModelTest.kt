/*
 * Runs AiChatViewModel under Robolectric against a stubbed POST /ai. The tests check that a reply
 * is appended, that history saved in Prefs.aiChatHistory comes back in a fresh view model, and
 * that the history is capped. They also check that the clear command wipes everything without a
 * network call, and that a server error keeps only the user's message.
 */
package app.weldario.chat.ui.ai

import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.aiReply
import app.weldario.chat.TestBackend.Companion.json
import app.weldario.chat.data.Prefs
import app.weldario.chat.data.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiChatViewModelTest {
    private val backend = TestBackend().start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)

    @After fun tearDown() = backend.stop()

    /**
     * Blocks until thinking turns false, so assertions run only after the reply or error has been
     * applied and saved.
     */
    private fun AiChatViewModel.send(text: String) = apply { updateInput(text); sendMessage(); waitUntil { !uiState.value.thinking } }
    /**
     * Writes n user entries whose contents run m0 to m(n-1), oldest first.
     */
    private fun seed(n: Int) { prefs.aiChatHistory = JSONArray(List(n) { JSONObject().put("role", "user").put("content", "m$it").put("time", it) }).toString() }

    @Test fun replyAppended_historySavedAndRestored() {
        backend.on("POST /ai") { aiReply("你好！") }
        val vm = AiChatViewModel(app).send("在吗")
        val msgs = vm.uiState.value.messages
        assertEquals(listOf("user" to "在吗", "assistant" to "你好！"), msgs.map { it.role to it.content })
        // A second view model built on the same Prefs must restore exactly the saved list.
        assertEquals(msgs, AiChatViewModel(app).uiState.value.messages)
    }

    @Test fun historyKeepsNewest100() {
        backend.on("POST /ai") { aiReply("答") }
        seed(120)
        AiChatViewModel(app).send("新")
        val saved = JSONArray(prefs.aiChatHistory)
        assertEquals(100, saved.length())
        // 120 seeded entries plus the new question and its reply make 122; keeping the newest 100
        // drops m0 to m21, so m22 comes first and the reply last.
        assertEquals(listOf("m22", "答"), listOf(0, 99).map { saved.getJSONObject(it).getString("content") })
        assertEquals(100, AiChatViewModel(app).uiState.value.messages.size)
    }

    @Test fun clearCommandEmptiesMessagesAndHistory() {
        seed(2)
        val vm = AiChatViewModel(app).send("清空对话")
        assertEquals(emptyList<AiMessage>(), vm.uiState.value.messages)
        assertEquals("", prefs.aiChatHistory)
        assertEquals(0, backend.calls.size)
    }

    @Test fun failingAi_setsError_stopsThinking() {
        backend.on("POST /ai") { json("{}", 500) }
        val s = AiChatViewModel(app).send("在吗").uiState.value
        assertNotNull(s.error)
        // After a failed request only the user's message remains, with no assistant entry.
        assertEquals(listOf("在吗"), s.messages.map { it.content })
    }
}
