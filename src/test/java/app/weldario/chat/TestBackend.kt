package app.weldario.chat

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.ThemeDefault
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One request as the server saw it: method, path, query and body. */
data class Call(val method: String, val path: String, val query: String, val body: String, val headers: okhttp3.Headers)

/**
 * A MockWebServer that the app's settings (supabase.url, emailjs.url, ai.url) point at. Answers
 * come from [routes] keyed "METHOD path"; GETs without a route answer [], the rest 201 with no body.
 */
class TestBackend {
    val server = MockWebServer()
    val calls = CopyOnWriteArrayList<Call>()
    val routes = java.util.concurrent.ConcurrentHashMap<String, (Call) -> MockResponse>()

    fun start(): TestBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val call = Call(request.method!!, url.encodedPath, url.query.orEmpty(), request.body.readUtf8(), request.headers)
                calls += call
                routes["${call.method} ${call.path}"]?.let { return it(call) }
                return if (call.method == "GET") json("[]") else MockResponse().setResponseCode(201)
            }
        }
        server.start()
        // AndroidViewModelFactory keeps the first Application it saw in a static; each Robolectric
        // test has its own Application, so that one is dropped.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        System.setProperty("supabase.url", server.url("").toString().trimEnd('/'))
        System.setProperty("emailjs.url", server.url("/email/send").toString())
        System.setProperty("ai.url", server.url("/ai").toString())
        return this
    }

    fun on(key: String, answer: (Call) -> MockResponse) { routes[key] = answer }

    fun calls(method: String, path: String) = calls.filter { it.method == method && it.path == path }

    fun stop() {
        listOf("supabase.url", "emailjs.url", "ai.url").forEach { System.clearProperty(it) }
        server.shutdown()
    }

    companion object {
        /** Launches a bare ComponentActivity showing [content] in the app's default theme colours. */
        fun launchContent(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
            EchoTheme.current = ThemeDefault
            val app = RuntimeEnvironment.getApplication()
            // ComponentActivity is not in the app manifest, so it is registered before launching it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
        }

        fun json(body: String, code: Int = 200) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        /** A chat-completions answer carrying [content]. */
        fun aiReply(content: String) = json(
            org.json.JSONObject().put("choices", org.json.JSONArray().put(
                org.json.JSONObject().put("message", org.json.JSONObject().put("role", "assistant").put("content", content)))).toString()
        )
    }
}
