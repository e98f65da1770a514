/*
 * Drives ChatScreen in a Robolectric activity against a stubbed messages endpoint that serves one
 * message with id 7. The tests check that a long press opens a reply strip, that the cancel button
 * closes it, and that sending from the strip posts a reply. setUp waits until the message has
 * rendered before any test can long-press it. tearDown closes the activity first, then clears the
 * store, then stops the backend.
 */
package app.weldario.chat.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.json
import app.weldario.chat.data.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenReplyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<ComponentActivity>
    private val backend = TestBackend()
    private val store = ViewModelStore()
    /**
     * The strip shows the nick and text split out of the server content, which uses a full-width
     * colon, joined here with an ASCII colon.
     */
    private val strip = "↩ 回复 小明: 大家好"

    @Before fun setUp() {
        backend.start()
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":7,"content":"小明：大家好","created_at":"2026-12-01T10:00:00Z","pinned":false}]""")
        }
        backend.on("POST /rest/v1/messages") { json("""[{"id":8}]""", 201) }
        val app = RuntimeEnvironment.getApplication()
        // Sets the sender's nickname, which the posted content must start with.
        Prefs(app).nickname = "小红"
        // Held in a store so tearDown can clear it, which stops the view model's polling.
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[ChatViewModel::class.java]
        scenario = TestBackend.launchContent { ChatScreen(vm, {}, {}, {}) }
        // Waits up to 10 seconds for the first load to render the seeded message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("大家好", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @After fun tearDown() { scenario.close(); store.clear(); backend.stop() }

    private fun longPressMessage() {
        compose.onNodeWithText("大家好", substring = true).performTouchInput { longClick() }
        // Lets the strip compose before stripCount reads the node tree.
        compose.waitForIdle()
    }

    /**
     * Counts exact text matches, so 1 means the strip is shown once and 0 that it is gone.
     */
    private fun stripCount() = compose.onAllNodesWithText(strip).fetchSemanticsNodes().size

    @Test fun longPressShowsReplyStrip_cancelRemovesIt() {
        longPressMessage()
        assertEquals(1, stripCount())
        compose.onNodeWithContentDescription("取消").performClick()
        compose.waitForIdle()
        assertEquals(0, stripCount())
    }

    @Test fun replySendsReplyToIdAndNickPrefixedContent() {
        longPressMessage()
        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithText("发").performClick()
        compose.waitUntil(10_000) { backend.calls("POST", "/rest/v1/messages").isNotEmpty() }
        val sent = JSONObject(backend.calls("POST", "/rest/v1/messages").single().body)
        // The content is the nickname, a full-width colon and the typed text; reply_to carries the
        // long-pressed message's id.
        assertEquals("小红：你好", sent.getString("content"))
        assertEquals(7L, sent.getLong("reply_to"))
        // The strip clears only after the post completes, so this waits instead of asserting at
        // once.
        compose.waitUntil(10_000) { stripCount() == 0 }
    }
}
