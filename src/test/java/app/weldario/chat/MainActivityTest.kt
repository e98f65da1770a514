/*
 * Drives MainActivity end to end under Robolectric against TestBackend. Each test starts the mock
 * server in setUp, adds its own routes or stored prefs, launches the activity, then clicks through
 * the UI. It checks both the screen and the requests the server recorded. setUp gives every test
 * one plain message and 80 AI points, and some tests override those routes before launch. back()
 * presses back through the dispatcher and then idles compose, so the next assertion sees the new
 * screen.
 */
package app.weldario.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import app.weldario.chat.TestBackend.Companion.json
import app.weldario.chat.data.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    /**
     * A getter, so each read builds a fresh Prefs over the current test's Application and sees
     * what the app has stored.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        backend.start()
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":1,"content":"小明：大家好","created_at":"2026-12-01T10:00:00Z","pinned":false}]""")
        }
        backend.on("GET /rest/v1/ai_points") { json("""[{"points":80}]""") }
    }

    @After fun tearDown() {
        // scenario is lateinit, so every test must call launch before tearDown closes it.
        scenario.close()
        backend.stop()
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Uses a substring match and a ten-second limit, because server data reaches the screen only
     * after the app's network calls finish.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * onActivity hands over the activity only inside its callback, so the reference is copied out
     * of it.
     */
    private fun activity(): Activity { var a: Activity? = null; scenario.onActivity { a = it }; return a!! }

    @Test fun opensOnChatWithServerMessages_aboutAndBack_doubleBackExits() {
        launch()
        compose.onNodeWithText("回声洞 · 群聊").assertExists()
        waitForText("大家好")
        // The server sends the sender and the text in one content field; finding the sender as its
        // own node shows that the app splits them.
        compose.onNodeWithText("小明").assertExists()

        // Several nodes carry this text, so the first one is clicked.
        compose.onAllNodesWithText("关于")[0].performClick()
        waitForText("回声洞 · 安卓版 v3.0")
        compose.onNodeWithText("开发者网站").performClick()
        val started = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://developer-site.example", started.dataString)
        back()
        compose.onNodeWithText("回声洞 · 群聊").assertExists()

        // The first back on the chat screen only shows the exit toast, and the activity finishes
        // on the second back.
        back()
        assertEquals("再次返回退出回声洞", ShadowToast.getTextOfLatestToast())
        assertTrue(!activity().isFinishing)
        back()
        assertTrue(activity().isFinishing)
    }

    @Test fun codeBlockMessageShowsItsCodeAndLanguage() {
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":2,"content":"小刚：看代码\n```kotlin\nfun main() = println(42)\n```\n就这样"}]""")
        }
        launch()
        waitForText("fun main() = println(42)")
        compose.onNodeWithText("kotlin").assertExists()
    }

    @Test fun replyQuotesTheQuotedMessage() {
        backend.on("GET /rest/v1/messages") {
            json("""[{"id":2,"content":"小红：好呀","reply_to":1},{"id":1,"content":"小明：大家好"}]""")
        }
        launch()
        waitForText("好呀")
        // reply_to 1 points at the other row, and that row's text appears in the quote line.
        compose.onNodeWithText("1 引用了消息：大家好").assertExists()
    }

    @Test fun closingPinnedBannerHidesIt_messageStays() {
        backend.on("GET /rest/v1/messages") { json("""[{"id":1,"content":"小明：大家好","pinned":true}]""") }
        launch()
        // A pinned message shows twice, once in the banner and once in the list, so the count must
        // reach 2 before the banner is closed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("大家好", substring = true).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodesWithText("大家好", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
    }

    @Test fun robotOpensAiChat_targetOpensTasksWithServerPoints_andSignsIn() {
        prefs.nickname = "小红"
        launch()
        compose.onNodeWithText("🤖").performClick()
        compose.onNodeWithText("AI 对话").assertExists()
        back()
        compose.onNodeWithText("回声洞 · 群聊").assertExists()

        // The value 80 comes from the ai_points route set in setUp.
        waitForText("积分 80")
        compose.onNodeWithText("🎯").performClick()
        compose.onNodeWithText("任务中心").assertExists()
        compose.onNodeWithText("积分 80").assertExists()
        compose.onNodeWithText("签到").performClick()
        // Signing in adds 50, so 80 becomes 130, and the new total is written back with a POST.
        waitForText("积分 130")
        assertEquals(1, backend.calls("POST", "/rest/v1/ai_signin").size)
        assertTrue(backend.calls("POST", "/rest/v1/ai_points").last().body.contains("\"points\":130"))
        back()
        compose.onNodeWithText("回声洞 · 群聊").assertExists()
    }

    @Test fun settingsSavesNickname_logoutKeepsTheme_loginOpens() {
        // A stored email before launch makes the settings screen start in the logged-in state.
        prefs.loggedInEmail = "a@example.com"
        launch()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("修改").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("阿明")
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
        assertEquals("阿明", prefs.nickname)
        back()
        compose.onNodeWithText("你的昵称: 阿明").assertExists()

        // The theme is set directly so that the checks below show it survives the logout, while
        // the nickname and the email are cleared.
        prefs.themeName = "light"
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("已登录：a@example.com").assertExists()
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForIdle()
        assertEquals("", prefs.nickname)
        assertEquals("", prefs.loggedInEmail)
        assertEquals("light", prefs.themeName)

        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("📧 邮箱登录").assertExists()
        back()
        compose.onNodeWithText("设置").assertExists()
    }

    @Test fun loginFromSettingsShowsAddress_logoutShowsLoggedOutAtOnce() {
        // An active row for the address lets the login succeed.
        backend.on("GET /rest/v1/authorized_users") { json("""[{"id":1,"email":"demo@example.com","status":"active"}]""") }
        launch()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("demo@example.com")
        compose.onNodeWithText("发送验证码").performClick()
        compose.waitUntil(10_000) { backend.calls("POST", "/email/send").isNotEmpty() }
        // The passcode is read from the mail request the app sent, so the test enters whatever
        // code the app generated.
        val mail = JSONObject(backend.calls("POST", "/email/send").single().body)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(mail.getJSONObject("template_params").getString("passcode"))
        compose.onNodeWithText("登录").performClick()
        waitForText("已登录：demo@example.com")
        compose.onNodeWithText("退出登录").performClick()
        // Checked right after the click with no waitUntil, so the logged-out state must show by
        // the next idle.
        compose.onNodeWithText("未登录").assertExists()
        compose.onNodeWithText("登录").assertExists()
    }

    @Test fun siteSettingsShowsWebVersion_injectsNickname_andFileChooserReachesCallback() {
        prefs.nickname = "阿明"
        launch()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("原站设置 / 画风穿搭 / 通知 / 拉黑").performClick()
        compose.waitForIdle()
        val webView = findWebView(activity().window.decorView)
        val shadow = shadowOf(webView)
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadow.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // onPageFinished is called by hand and the main looper is idled, so the shadow records the
        // script the client evaluates there.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.lastEvaluatedJavascript.contains("localStorage.setItem('echo_nick', \"阿明\")"))

        var chosen: Array<Uri>? = null
        // The chooser request goes through the bridge launcher to a GET_CONTENT intent. Answering
        // that intent with one Uri must reach this callback as a one-element array.
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        val picker = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val uri = Uri.parse("content://files/photo.jpg")
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), chosen?.toList())

        back()
        compose.onNodeWithText("设置").assertExists()
    }

    /**
     * Searches depth-first for the first WebView under v. runCatching drops subtrees that hold
     * none, and firstNotNullOf throws when no child holds one.
     */
    private fun findWebView(v: View): WebView =
        v as? WebView ?: (0 until (v as ViewGroup).childCount).firstNotNullOf {
            (v.getChildAt(it) as? ViewGroup ?: v.getChildAt(it) as? WebView)?.let { c -> runCatching { findWebView(c) }.getOrNull() }
        }
}
