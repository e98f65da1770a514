/*
 * Renders an email verification-code sign-in screen that can also switch into a register mode,
 * laid out as one scrolling Compose column over the theme background. All screen state lives in
 * remembered MutableState holders. The two buttons launch sendLoginCode and verifyLoginCode in
 * this composable's coroutine scope and pass them the holders themselves, so those calls can
 * change what the screen shows. The code field and submit button appear only while sentCode is
 * non-blank, so the flow runs send first, then verify. Editing the email or switching mode clears
 * sentCode, which hides the code step again until the next send.
 */
package app.weldario.chat.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.weldario.chat.data.EmailClient
import app.weldario.chat.data.SupabaseApi
import app.weldario.chat.ui.theme.EchoTheme

import kotlinx.coroutines.launch

/**
 * 登录页 — 仅 邮箱验证码登录。
 * 第三方登录（Gitee/QQ）的授权回调指向网页端地址，
 * 原生 App 无法接收该回调，故不接入。
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // colors from EchoTheme.current supplies every themed colour used below; the other colours on
    // this screen are fixed literals.
    val colors = EchoTheme.current
    // remember keeps one api and one client across recompositions; leaving the composition and
    // coming back builds new instances.
    val api = remember { SupabaseApi() }
    val client = remember { EmailClient() }
    // This scope belongs to this composable's place in the composition, so a send or verify still
    // running is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // sendLoginCode / verifyLoginCode take these states and update them.
    val modeState = remember { mutableStateOf("login") }
    // Within this file, mode is only ever set to "login" or "register"; most checks below test for
    // "login", and only the submit label tests for "register".
    val emailState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val sentCodeState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val verifyingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    // These delegates read the same holders that are handed to the helpers, so a write inside
    // sendLoginCode or verifyLoginCode recomposes this screen. isSendingCode and isVerifying are
    // read-only here because nothing in this composable writes them.
    var mode by modeState
    var email by emailState
    var code by codeState
    var sentCode by sentCodeState
    val isSendingCode by sendingState
    val isVerifying by verifyingState
    var error by errorState
    var info by infoState

    // imePadding shrinks the box by the keyboard's height, and the inner verticalScroll lets the
    // fields be scrolled into view above it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))

            // 顶栏：返回键（左）
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = colors.textSub,
                    )
                }
                // The weighted spacer takes the rest of the row, which keeps the back button
                // pinned to the left.
                Spacer(Modifier.weight(1f))
            }

            Spacer(Modifier.height(20.dp))

            // 品牌图标
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(colors.self1, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("💬", fontSize = 30.sp)
            }
            Spacer(Modifier.height(12.dp))

            // isDarkMode chooses white text on dark themes and one fixed dark colour otherwise,
            // for the title and for the typed text in both fields.
            val isDarkMode = colors.isDark
            Text(
                text = if (mode == "login") "📧 邮箱登录" else "📝 注册账号",
                color = if (isDarkMode) Color.White else Color(0xFF1A1A2E),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The title and subtitle both follow mode, so switching mode rewords the header
            // without rebuilding any state.
            Text(
                text = if (mode == "login") "输入已注册的邮箱" else "输入邮箱，接收验证码注册",
                modifier = Modifier.padding(top = 4.dp),
                color = colors.textSub,
                fontSize = 13.sp,
            )

            Spacer(Modifier.height(28.dp))

            // 邮箱输入
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = null; sentCode = "" }, // 验证码只对发送时的邮箱有效
                modifier = Modifier.fillMaxWidth(),
                label = { Text("📧 邮箱") },
                placeholder = { Text("your@email.com") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = if (isDarkMode) Color.White else Color(0xFF1A1A2E),
                    unfocusedTextColor = if (isDarkMode) Color.White else Color(0xFF1A1A2E),
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = colors.accent,
                ),
            )

            // The send button is disabled while a send is in flight or the email is blank, so taps
            // cannot start overlapping sends; whitespace-only input counts as blank.
            Spacer(Modifier.height(12.dp))

            // 发送验证码
            Button(
                onClick = {
                    scope.launch {
                        sendLoginCode(api, client, errorState, infoState, emailState, sendingState, modeState, sentCodeState)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isSendingCode && email.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.self1),
            ) {
                // While sendingState is true, the label becomes a small white spinner followed by
                // text in place of the plain caption.
                if (isSendingCode) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("发送中…")
                } else {
                    Text("发送验证码")
                }
            }

            // 验证码输入（发送后出现）
            if (sentCode.isNotBlank()) {
                // Within this file sentCode is only ever reset to empty, so this block appears
                // only after sendLoginCode has stored a non-blank value in the holder it was
                // given.
                Spacer(Modifier.height(12.dp))
                // An edit that would make the code longer than 6 characters is dropped whole
                // rather than cut short. For example, pasting 7 characters leaves the field as it
                // was. Characters are not otherwise filtered, and any accepted edit clears error.
                OutlinedTextField(
                    value = code,
                    onValueChange = { if (it.length <= 6) { code = it; error = null } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("验证码") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = if (isDarkMode) Color.White else Color(0xFF1A1A2E),
                        unfocusedTextColor = if (isDarkMode) Color.White else Color(0xFF1A1A2E),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = colors.accent,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                // 登录/注册按钮
                Button(
                    onClick = {
                        scope.launch {
                            // verifyLoginCode gets onLoginSuccess plus the email, code, sentCode
                            // and mode holders, so the outcome and any call to onLoginSuccess are
                            // decided there. This button is gated only by verifyingState, not by
                            // how much of the code has been typed.
                            verifyLoginCode(api, onLoginSuccess, errorState, codeState, sentCodeState, verifyingState, emailState, modeState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !isVerifying,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.self1),
                ) {
                    if (isVerifying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("验证中…")
                    } else {
                        // This label is the one mode check that tests "register"; with any other
                        // value it reads as login.
                        Text(if (mode == "register") "注册并登录" else "登录")
                    }
                }
            }

            // 错误
            error?.let { msg ->
                Spacer(Modifier.height(12.dp))
                // error and info are drawn independently, with error above info, so both lines
                // show if both are set.
                Text(msg, modifier = Modifier.fillMaxWidth(), color = Color(0xFFF87171), fontSize = 13.sp)
            }
            // 成功信息
            info?.let { msg ->
                Spacer(Modifier.height(12.dp))
                // Within this file, info is only ever cleared, by the mode toggle below; any
                // success text comes from the value sendLoginCode writes into infoState.
                Text(msg, modifier = Modifier.fillMaxWidth(), color = Color(0xFF34D399), fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))

            // 注册/切换
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = if (mode == "login") "没有账号？" else "已有账号？",
                    color = colors.textSub,
                    fontSize = 13.sp,
                )
                // Switching mode also wipes sentCode, code, error and info but keeps the email. A
                // code sent under one mode therefore cannot be submitted from this screen under
                // the other, and the code step stays hidden until the next send.
                TextButton(
                    onClick = {
                        mode = if (mode == "login") "register" else "login"
                        sentCode = ""; code = ""; error = null; info = null
                    },
                ) {
                    Text(
                        if (mode == "login") "注册" else "登录",
                        color = colors.accent,
                        fontSize = 13.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 说明：Gitee/QQ 无法在原生 App 接入
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.other.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // This notice is static and shows the same text in both modes.
                Text(
                    text = "ℹ️ 本 App 仅支持邮箱验证码登录。Gitee / QQ 第三方登录的授权回调指向网页端地址（surge 域名），原生 App 无法接收该回调，暂不支持。",
                    color = colors.textSub,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }

            // The trailing spacer leaves room under the notice when the column is scrolled to its
            // end.
            Spacer(Modifier.height(30.dp))
        }
    }
}
