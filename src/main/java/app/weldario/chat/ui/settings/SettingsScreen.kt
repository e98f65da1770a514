/*
 * Draws the settings screen in Compose: a fixed top bar with a back button, then a scrolling
 * column of four labelled cards for account, nickname, site features and about. The screen stores
 * nothing but a nickname draft and an edit toggle. Every action goes out through the callbacks,
 * and the shown nickname and login state change only when the caller recomposes with new
 * arguments. SectionLabel and SettingsCard give each section the same caption and the same
 * rounded, translucent background.
 */
package app.weldario.chat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.weldario.chat.data.Prefs
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.EchoThemeColors

/**
 * 设置页 — 账号 / 昵称 / 原站功能 / 关于。
 */
@Composable
fun SettingsScreen(
    prefs: Prefs,
    nickname: String,
    loggedInEmail: String,
    onBack: () -> Unit,
    onNicknameChange: (String) -> Unit,
    onOpenLogin: () -> Unit,
    onLogout: () -> Unit,
    // 打开原站（网页版）功能的入口
    onOpenSiteSettings: () -> Unit = {},
    onOpenSiteLogin: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Theme colours are read once per composition and passed down explicitly to the private
    // helpers below.
    val c = EchoTheme.current
    // The draft is seeded from nickname only on first composition because remember has no key. If
    // the caller later passes a new nickname, the draft keeps its old text while the screen stays
    // composed.
    var nickDraft by remember { mutableStateOf(nickname) }
    // Controls whether the inline nickname editor is shown; it starts closed.
    var editingNick by remember { mutableStateOf(false) }

    // The outer column takes the caller's modifier. The top bar stays fixed and only the inner
    // column scrolls.
    Column(
        modifier
            .fillMaxSize()
            .background(c.bg)
    ) {
        // 顶部栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, "返回", tint = c.textSub)
            }
            Text("设置", fontSize = 17.sp, fontWeight = FontWeight.Bold,
                color = if (c.isDark) Color.White else Color(0xFF1A1A2E))
        }

        // Scroll comes before padding, so the scroll area spans the full width and the 16dp inset
        // applies to the content inside it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // ── 账号 ──
            SectionLabel("账号", c)
            // A blank email, either empty or whitespace only, counts as logged out. For example "
            // " shows 未登录 together with the login button.
            SettingsCard(c) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (loggedInEmail.isNotBlank()) "已登录：$loggedInEmail"
                            else "未登录",
                            color = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                            fontSize = 14.sp
                        )
                        Text(
                            if (loggedInEmail.isNotBlank()) "邮箱验证码登录"
                            else "登录后可上传图片等",
                            color = c.textSub, fontSize = 11.sp
                        )
                    }
                    // Uses the same blank test as the text above, so the label and the single
                    // action shown (login or logout) always agree.
                    if (loggedInEmail.isBlank()) {
                        OutlinedButton(onClick = onOpenLogin, modifier = Modifier.height(36.dp),
                            shape = RoundedCornerShape(12.dp)) { Text("登录", fontSize = 13.sp) }
                    } else {
                        TextButton(onClick = onLogout) {
                            Text("退出登录", color = Color(0xFFE5484D), fontSize = 13.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 昵称 ──
            SectionLabel("昵称", c)
            SettingsCard(c) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (nickname.isBlank()) "未设置昵称" else nickname,
                            color = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                            fontSize = 14.sp
                        )
                        Text("昵称用于发言显示（最多 12 字）",
                            color = c.textSub, fontSize = 11.sp)
                    }
                    // Cancel only hides the editor. nickDraft is not reset, so reopening the
                    // editor shows the last unsaved text.
                    TextButton(onClick = { editingNick = !editingNick }) {
                        Text(if (editingNick) "取消" else "修改",
                            color = c.accent, fontSize = 12.sp)
                    }
                }
                if (editingNick) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An edit is dropped whole if the result would exceed 12 chars. Pasting 15
                        // characters into an empty field leaves it unchanged instead of truncating
                        // it. The length counts UTF-16 units, so some emoji use two.
                        OutlinedTextField(
                            value = nickDraft,
                            onValueChange = { if (it.length <= 12) nickDraft = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("输入新昵称", fontSize = 13.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                                unfocusedTextColor = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = c.accent,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Blank drafts are ignored and the editor stays open. The limit of 12 is
                        // checked before trimming, so surrounding spaces count toward it.
                        OutlinedButton(
                            onClick = {
                                if (nickDraft.isNotBlank()) {
                                    // The trimmed value is sent, so "  小明 " becomes "小明".
                                    // nickDraft itself keeps its untrimmed text.
                                    onNicknameChange(nickDraft.trim())
                                    editingNick = false
                                }
                            },
                            modifier = Modifier.height(40.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("保存", fontSize = 13.sp) }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── 原站功能 ──
            SectionLabel("原站功能（网页端全部功能）", c)
            // Both buttons only forward to callbacks that default to empty lambdas, so a caller
            // that omits them gets buttons that do nothing.
            SettingsCard(c) {
                OutlinedButton(
                    onClick = onOpenSiteSettings,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("原站设置 / 画风穿搭 / 通知 / 拉黑", fontSize = 13.sp) }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onOpenSiteLogin,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("邮箱登录（发私信/上传图片）", fontSize = 13.sp) }
            }

            Spacer(Modifier.height(16.dp))

            // ── 关于 ──
            SectionLabel("关于", c)
            // Static text; it does not depend on login state or any argument.
            SettingsCard(c) {
                Text(
                    "回声洞 · 群聊 原生版\n数据与网页版互通（Supabase）\n开发者：阿明\n反馈：https://feedback.example/",
                    color = c.textSub, fontSize = 12.sp, lineHeight = 19.sp
                )
            }
            // The extra bottom space keeps the last card clear of the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Small medium-weight caption in the secondary text colour, with an 8dp gap before the card it
 * introduces.
 */
@Composable
private fun SectionLabel(text: String, theme: EchoThemeColors) {
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = theme.textSub,
        modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * Full-width column filled with the theme's other colour at 40% alpha and 14dp corners. The
 * background is applied before the padding, so the fill covers the 14dp inset around content.
 */
@Composable
private fun SettingsCard(c: EchoThemeColors, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(
                c.other.copy(alpha = 0.4f),
                RoundedCornerShape(14.dp)
            )
            .padding(14.dp)
    ) { content() }
}
