/*
 * Hosts the app's whole Compose UI: a bottom bar switching between the chat tab and the about tab,
 * plus a stack of pages shown over the chat screen. The last entry in `pages` decides what the
 * chat tab shows, and an empty stack shows the chat screen itself. The system back key first
 * leaves the about tab, then pops `pages`, and at the root it needs two presses within 2000 ms to
 * finish. The web page builds one WebView, passes the stored nickname to the page by script, and
 * loads the index page once. It also keeps the WebView's layout height in step with the size
 * Compose measures.
 */
package app.weldario.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.weldario.chat.data.Prefs
import app.weldario.chat.ui.SvgIcon
import app.weldario.chat.ui.ai.AiChatScreen
import app.weldario.chat.ui.ai.AiChatViewModel
import app.weldario.chat.ui.chat.ChatScreen
import app.weldario.chat.ui.chat.ChatViewModel
import app.weldario.chat.ui.login.LoginScreen
import app.weldario.chat.ui.settings.SettingsScreen
import app.weldario.chat.ui.task.TaskScreen
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.ThemeDefault
import app.weldario.chat.ui.theme.WeldaRioChatTheme
import app.weldario.chat.ui.webview.EchoWebViewFactory
import app.weldario.chat.ui.webview.rememberFileChooserBridge
import coil.compose.AsyncImage

/** 从群聊打开、盖在群聊之上的页面；Back 回到打开它的地方。 */
private enum class Page { AI, TASK, SETTINGS, LOGIN, WEB }

class MainActivity : ComponentActivity() {
  /**
   * Obtained through `viewModels()`, so chat and AI state is kept across recompositions and
   * configuration changes, not just while a screen is shown.
   */
  private val chatViewModel: ChatViewModel by viewModels()
  private val aiChatViewModel: AiChatViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Built once on the application context and shared by the settings, login and web-page lambdas
    // below.
    val prefs = Prefs(applicationContext)

    setContent {
      // 同步当前主题到 EchoTheme，供通过 EchoTheme.current 读色的组件使用。
      val theme = ThemeDefault
      // Assigned before `WeldaRioChatTheme` and every screen composes, so their reads of
      // `EchoTheme.current` in this pass see this theme.
      EchoTheme.current = theme

      WeldaRioChatTheme(themeName = "default") {
        // 在主 scope 注册文件选择桥接
        rememberFileChooserBridge()

        // Holds a `Tabs` value; it must match the index order of the `tabs` list in
        // `LiquidGlassBar`, because that bar reports list positions.
        var currentTab by remember { mutableIntStateOf(Tabs.CHAT) }
        // Back stack of overlay pages, where the last entry is visible. The same page can be
        // pushed twice, for example `WEB` from both site callbacks.
        val pages = remember { mutableStateListOf<Page>() }
        // Pops the top page. On an empty list `lastIndex` is -1 and `removeAt` throws, so it must
        // only run while a page is shown, which the `BackHandler` checks first.
        val back: () -> Unit = { pages.removeAt(pages.lastIndex) }
        val chatState by chatViewModel.uiState.collectAsState()
        // Seeded from prefs once. Login and logout then update it directly so the settings page
        // recomposes without rereading prefs.
        var loggedInEmail by remember { mutableStateOf(prefs.loggedInEmail) }

        // 连按两次返回退出：~2 秒内连续按才退出，单次 toast 提示。
        val backPressedTime = remember { mutableLongStateOf(0L) }
        val ctx = LocalContext.current
        // Always enabled, so the default back behaviour never runs and every case is handled here.
        // The about tab is checked before the stack: with SETTINGS stacked, back from about
        // returns to chat and shows settings again.
        BackHandler {
          if (currentTab == Tabs.ABOUT) {
            // 关于页 → 返回到主页
            currentTab = Tabs.CHAT
          } else if (pages.isNotEmpty()) {
            // 打开的页面 → 返回到打开它的地方
            back()
          } else {
            // 主页 → 连按两次退出
            val now = System.currentTimeMillis()
            // Example: presses at t and t+1500 finish the activity. A second press at t+2500 fails
            // the check, resets the timestamp and toasts again.
            if (now - backPressedTime.longValue < 2000L) {
              (ctx as? android.app.Activity)?.finish()
            } else {
              // The next press is measured from this press, not from the first one.
              backPressedTime.longValue = now
              android.widget.Toast.makeText(ctx, "再次返回退出回声洞", android.widget.Toast.LENGTH_SHORT).show()
            }
          }
        }

        Box(
          modifier = Modifier.fillMaxSize(),
        ) {

        // The container uses the theme background at 70% alpha.
        Scaffold(
          bottomBar = {
            LiquidGlassBar(selected = currentTab, onSelect = { currentTab = it })
          },
          containerColor = theme.bg.copy(alpha = 0.7f),
        ) { innerPadding ->
          val content = Modifier
            .fillMaxSize()
            .padding(innerPadding)
          // Tab values other than `CHAT` and `ABOUT` render no content.
          when (currentTab) {
            Tabs.CHAT -> {
              // A null top means the stack is empty, so the chat screen shows. Its callbacks push
              // pages onto the stack.
              when (pages.lastOrNull()) {
                null -> ChatScreen(
                  viewModel = chatViewModel,
                  onOpenSettings = { pages.add(Page.SETTINGS) },
                  onOpenTask = { pages.add(Page.TASK) },
                  onOpenAi = { pages.add(Page.AI) },
                  modifier = content,
                )
                // Receives the shared `back`, so the AI screen's own back control pops the same
                // stack as the system key.
                Page.AI -> AiChatScreen(aiChatViewModel, onBack = back, modifier = content)
                // Points and the sign-in flag come from `chatState`. Signing in goes through the
                // view model, and the new values return through `uiState`.
                Page.TASK -> TaskScreen(
                  myPoints = chatState.myPoints,
                  signedToday = chatState.signedToday,
                  onBack = back,
                  onSignin = { chatViewModel.doSignin() },
                  modifier = content,
                )
                // Login is pushed above SETTINGS, so popping it returns here. Logout clears both
                // the view model session and the local email.
                Page.SETTINGS -> SettingsScreen(
                  prefs = prefs,
                  nickname = chatState.nickname,
                  loggedInEmail = loggedInEmail,
                  onBack = back,
                  onNicknameChange = { chatViewModel.setNickname(it) },
                  onOpenLogin = { pages.add(Page.LOGIN) },
                  onLogout = { chatViewModel.logout(); loggedInEmail = "" },
                  onOpenSiteSettings = { pages.add(Page.WEB) },
                  onOpenSiteLogin = { pages.add(Page.WEB) },
                  modifier = content,
                )
                // On success the email is written to prefs, then to local state, and then LOGIN is
                // popped.
                Page.LOGIN -> LoginScreen(
                  onBack = back,
                  onLoginSuccess = { email -> prefs.loggedInEmail = email; loggedInEmail = email; back() },
                  modifier = content,
                )
                Page.WEB -> {
                  // The WebView is remembered, so the page keeps its state across recompositions
                  // while the web version is open.
                  val webView = remember {
                    // Remembered, so the WebView and its loaded page survive recompositions while
                    // WEB is on top. The lambda receives that WebView and only injects script when
                    // the stored nickname is not blank.
                    EchoWebViewFactory.create(ctx) { wv ->
                      if (prefs.nickname.isNotBlank()) {
                        // `JSONObject.quote` wraps the nickname in double quotes and escapes
                        // quotes and backslashes, so it drops into the script as a string literal.
                        // For example, a"b becomes "a\"b".
                        val safeNick = org.json.JSONObject.quote(prefs.nickname)
                        // After a 200 ms delay the script stores the nickname in localStorage and
                        // tries to set a page global. Any error from that assignment is swallowed,
                        // and `updateBadge` is called only if the page defines it.
                        EchoWebViewFactory.eval(
                          wv,
                          "setTimeout(function(){ localStorage.setItem('echo_nick', $safeNick); try{nickname=$safeNick}catch(e){}; if(typeof updateBadge==='function') updateBadge(); }, 200);"
                        )
                      }
                    }
                  }

                  // Keyed on Unit, this loads the page only when the web version first enters
                  // composition, not on every recomposition.
                  LaunchedEffect(Unit) {
                    // Loads `BASE_URL` plus index.html.
                    webView.loadUrl(EchoWebViewFactory.BASE_URL + "index.html")
                  }

                  // Remembered height, so the layout-params update below runs only when the
                  // measured height actually changes.
                  val lastReportedHeight = remember { mutableStateOf(0) }
                  androidx.compose.ui.viewinterop.AndroidView(
                    factory = { webView },
                    modifier = content.onSizeChanged { sz ->
                      if (lastReportedHeight.value != sz.height) {
                        // Recorded before touching the view, so the same height is not retried
                        // even if the update below throws.
                        lastReportedHeight.value = sz.height
                        try {
                          // The WebView may have no layout params yet; in that case this size
                          // change is skipped.
                          val lp = webView.layoutParams
                          if (lp != null && lp.height != sz.height) {
                            lp.height = sz.height
                            // Reassigning the params makes the view request a new layout with the
                            // copied height.
                            webView.layoutParams = lp
                          }
                        } catch (_: Exception) { }
                      }
                    },
                  )
                }
              }
            }
            // The about tab ignores `pages`, so any stacked pages reappear when the user returns
            // to chat.
            Tabs.ABOUT -> AboutScreen(content)
          }
        }

        }
      }
    }
  }
}

/* ─────────── 关于 ─────────── */
@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    val e = EchoTheme.current
    val context = LocalContext.current
    // Failures from `startActivity` are swallowed, such as when no app handles the URL, so a tap
    // then does nothing.
    fun open(url: String) { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }
    // Each entry is positional: icon name, title, description, URL. Only the URL is used on tap.
    val links = listOf(
        AboutEntry("developer", "开发者", "示例作者", "https://developer-site.example"),
        AboutEntry("link", "开发者网站", "developer-site.example", "https://developer-site.example"),
        AboutEntry("globe", "原版网站", "original-site.example", "https://original-site.example"),
        AboutEntry("chat", "反馈", "feedback-board.example", "https://feedback-board.example/"),
    )
    // Padding comes after `verticalScroll`, so it scrolls with the content, while the background
    // fills the whole viewport.
    Column(
        modifier = modifier.fillMaxSize().background(e.bg).verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier.size(84.dp).clip(CircleShape).background(Brush.linearGradient(listOf(e.self1, e.self2)))
                .border(2.dp, e.accent.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // logo 位于 assets/www/logo.jpg
            AsyncImage(
                model = "file:///android_asset/www/logo.jpg",
                contentDescription = "回声洞 Logo",
                modifier = Modifier.size(84.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Title text is white on dark themes and a fixed dark colour otherwise.
        Text("关于", color = if (e.isDark) Color.White else Color(0xFF1A1A2E), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("回声洞 · 安卓版 v3.0", color = e.textSub, fontSize = 12.sp)
        Spacer(Modifier.height(24.dp))

        // Clipping comes before background and `clickable`, so both the fill and the click ripple
        // keep the rounded corners.
        links.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp))
                    .background(e.other.copy(alpha = 0.4f)).clickable { open(item.url) }.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(Brush.linearGradient(listOf(e.self1, e.self2))), contentAlignment = Alignment.Center) {
                    SvgIcon(item.icon, 20.dp, Color.White)
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1 lets the text take the remaining width and pushes the share icon to the
                // row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.title, color = if (e.isDark) Color.White else Color(0xFF1A1A2E), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(item.desc, color = e.textSub, fontSize = 12.sp)
                }
                SvgIcon("share", 16.dp, e.textSub)
            }
        }

        Spacer(Modifier.height(30.dp))
        Text("回声洞 · 群聊 原生版\n数据与网页版互通（Supabase）", color = e.textSub, fontSize = 11.sp, lineHeight = 18.sp)
    }
}

/* ─────────── 液态玻璃底部导航栏 ─────────── */
@Composable
fun LiquidGlassBar(selected: Int, onSelect: (Int) -> Unit) {
    val e = EchoTheme.current
    // List position is the tab index reported to `onSelect`: 0 is chat and 1 is about, matching
    // `Tabs`.
    val tabs = listOf("群聊" to "chat", "关于" to "info")
    // The gradient is painted under the semi-transparent `containerColor`, so it shows through the
    // bar.
    NavigationBar(
        modifier = Modifier
            .navigationBarsPadding()
            .background(
                // 玻璃渐变背景
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF2A1B4E),
                        Color(0xFF120A16),
                    ),
                ),
            ),
        containerColor = Color(0xD9120A16),
        tonalElevation = 0.dp,
    ) {
        // Each pair is destructured into its label text and icon name.
        tabs.forEachIndexed { idx, (label, icon) ->
            val active = selected == idx
            NavigationBarItem(
                selected = active,
                onClick = { onSelect(idx) },
                icon = {
                    SvgIcon(icon, 22.dp, if (active) e.accent else e.textSub)
                },
                label = {
                    Text(
                        label,
                        fontSize = 10.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = e.accent,
                    selectedTextColor = e.accent,
                    indicatorColor = e.accent.copy(alpha = 0.16f),
                    unselectedIconColor = e.textSub,
                    unselectedTextColor = e.textSub,
                ),
            )
        }
    }
}
