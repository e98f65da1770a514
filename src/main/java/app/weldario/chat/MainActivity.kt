package app.weldario.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import app.weldario.chat.data.Prefs
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.WeldaRioChatTheme
import app.weldario.chat.ui.theme.themeDefault
import app.weldario.chat.ui.webview.EchoWebViewFactory
import app.weldario.chat.ui.webview.rememberFileChooserBridge

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val prefs = Prefs(applicationContext)

    setContent {
      // 同步当前主题到 EchoTheme，供通过 EchoTheme.current 读色的组件使用。
      val theme = themeDefault
      EchoTheme.current = theme

      WeldaRioChatTheme(themeId = "default") {
        // 在主 scope 注册文件选择桥接
        rememberFileChooserBridge()

        var currentTab by remember { mutableIntStateOf(Tabs.CHAT) }

        // 连按两次返回退出：~2 秒内连续按才退出，单次 toast 提示。
        val backPressedTime = remember { mutableLongStateOf(0L) }
        val ctx = androidx.compose.ui.platform.LocalContext.current
        BackHandler {
          // On the About tab, Back only returns to Chat and never starts the double-press exit
          // timer.
          if (currentTab == Tabs.ABOUT) {
            // 关于页 → 返回到主页
            currentTab = Tabs.CHAT
          } else {
            // 主页 → 连按两次退出
            val now = System.currentTimeMillis()
            // The timer starts at 0, so the first press always shows the toast. For example, a
            // press at t and a second at t+1500 ms exits, but a second press at t+2500 ms shows
            // the toast again and restarts the window.
            if (now - backPressedTime.longValue < 2000L) {
              (ctx as? android.app.Activity)?.finish()
            } else {
              backPressedTime.longValue = now
              android.widget.Toast.makeText(ctx, "再次返回退出回声洞", android.widget.Toast.LENGTH_SHORT).show()
            }
          }
        }

        androidx.compose.foundation.layout.Box(
          modifier = Modifier.fillMaxSize(),
        ) {

        Scaffold(
          bottomBar = {
            LiquidGlassBar(currentTab = currentTab, onTabSelected = { currentTab = it })
          },
          containerColor = theme.bg_0d7,
        ) { innerPadding ->
          val content = Modifier
            .fillMaxSize()
            .padding(innerPadding)
          // A single remembered WebView outlives tab switches, so the page keeps its state while
          // About is shown.
          val webView = remember {
            EchoWebViewFactory.create(ctx) { wv ->
              if (prefs.nickname.isNotBlank()) {
                // quote() wraps the nickname in double quotes and escapes quotes and backslashes,
                // so it stays one JS string literal.
                val safeNick = org.json.JSONObject.quote(prefs.nickname)
                EchoWebViewFactory.eval(
                  wv,
                  "setTimeout(function(){ localStorage.setItem('echo_nick', $safeNick); try{nickname=$safeNick}catch(e){}; if(typeof updateBadge==='function') updateBadge(); }, 200);"
                )
              }
            }
          }

          // Keyed on Unit, this loads the page only when this content first enters composition,
          // not on every tab switch.
          LaunchedEffect(Unit) {
            webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
          }

          when (currentTab) {
            Tabs.CHAT -> {
              // Layout params are rewritten only when the height changes. They are skipped while
              // the params are still null.
              val lastReportedHeight = remember { mutableStateOf(0) }
              androidx.compose.ui.viewinterop.AndroidView(
                factory = { webView },
                modifier = content.onSizeChanged { sz ->
                  if (lastReportedHeight.value != sz.height) {
                    lastReportedHeight.value = sz.height
                    try {
                      val lp = webView.layoutParams
                      if (lp != null && lp.height != sz.height) {
                        lp.height = sz.height
                        webView.layoutParams = lp
                      }
                    } catch (_: Exception) { }
                  }
                },
              )
            }
            Tabs.ABOUT -> AboutScreen(content)
          }
        }

        }
      }
    }
  }
}
