/*
 * Drives LoginScreen in a Robolectric activity against a stub that answers user lookups from the
 * users map. It covers login and registration by mailed code, refusals before any code is sent,
 * and checks on the entered code. The code field appears only after a code is sent, so tests
 * address fields by index: 0 is the address, 1 the code. sendCode reads the passcode out of the
 * captured mail request, which is how each test learns the correct code.
 */
package app.weldario.chat.ui.login

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.weldario.chat.TestBackend
import app.weldario.chat.TestBackend.Companion.json
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<ComponentActivity>
    private val backend = TestBackend()
    /**
     * Set by onLoginSuccess; null means no login took place.
     */
    private var got: String? = null
    /** Addresses the server knows, with their status. */
    private val users = mapOf("a@example.com" to "active", "bad@example.com" to "banned")

    @Before fun setUp() {
        backend.start()
        backend.on("GET /rest/v1/authorized_users") { c ->
            val hit = users.entries.firstOrNull { c.query.contains("email=eq.${it.key}&") }
            // An unknown address gets an empty array, which the screen reports as unregistered.
            json(hit?.let { """[{"id":1,"email":"${it.key}","status":"${it.value}"}]""" } ?: "[]")
        }
        scenario = TestBackend.launchContent { LoginScreen(onBack = {}, onLoginSuccess = { got = it }) }
    }

    @After fun tearDown() { scenario.close(); backend.stop() }

    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Types [email], asks for a code and returns the passcode the mail request carried. */
    private fun sendCode(email: String): String {
        field(0).performTextReplacement(email)
        click("发送验证码")
        waitFor("验证码已发送到 $email")
        val mail = JSONObject(backend.calls("POST", "/email/send").single().body).getJSONObject("template_params")
        assertEquals(email, mail.getString("to_email"))
        // The passcode must be exactly six digits.
        return mail.getString("passcode").also { assertTrue(it, it.matches(Regex("\\d{6}"))) }
    }

    @Test fun loginWithRegisteredEmail_mailsCodeAndLogsIn() {
        val code = sendCode("a@example.com")
        field(1).performTextReplacement(code)
        click("登录")
        // Checked right after the click and its idle wait, unlike registration, which waits for
        // its user insert first.
        assertEquals("a@example.com", got)
    }

    @Test fun registerNewEmail_createsUserAndLogsIn() {
        click("注册")
        val code = sendCode("new@example.com")
        field(1).performTextReplacement(code)
        click("注册并登录")
        compose.waitUntil(10_000) { got != null }
        assertEquals("new@example.com", got)
        // Registration inserts exactly one authorized_users row carrying the new address.
        val made = JSONObject(backend.calls("POST", "/rest/v1/authorized_users").single().body)
        assertEquals("new@example.com", made.getString("email"))
    }

    @Test fun sendCode_refusesUnknownBannedAndAlreadyRegistered() {
        fun refused(email: String, error: String) {
            field(0).performTextReplacement(email)
            click("发送验证码")
            waitFor(error)
        }
        refused("nobody@example.com", "该邮箱未注册，请先注册")
        refused("bad@example.com", "该账号已被封禁")
        // Register mode reverses the check, so an already known address is now refused.
        click("注册")
        refused("a@example.com", "该邮箱已注册，请登录")
        assertTrue(backend.calls("POST", "/email/send").isEmpty())
        // A refused request never shows the code field and never sends mail.
        assertEquals(1, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size) // no code field
    }

    @Test fun verify_refusesShortAndWrongCode_andDropsCodeWhenAddressChanges() {
        val code = sendCode("a@example.com")
        field(1).performTextReplacement(code.take(5))
        click("登录")
        compose.onNodeWithText("请输入 6 位验证码").assertExists()
        // Picks a six-digit code that is sure to differ from the real one.
        field(1).performTextReplacement(if (code == "999999") "999998" else "999999")
        click("登录")
        compose.onNodeWithText("验证码错误").assertExists()
        field(1).performTextReplacement(code)
        field(0).performTextReplacement("bad@example.com") // the code was mailed to a@example.com only
        compose.waitForIdle()
        // Changing the address removes the code field, so the entered code can no longer log
        // anyone in.
        assertEquals(1, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        assertNull(got)
    }
}
