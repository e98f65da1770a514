/*
 * Renders the group chat screen from one ChatUiState snapshot collected from the view model. The
 * screen stacks a header, an optional pinned-message banner, the message list, an AI-busy hint and
 * the input bar, and draws a timed toast on top. State flows down as plain values, and user
 * actions flow back up as lambdas. Those lambdas call view-model methods (doSignin, setReplyingTo,
 * sendMessage, clearToast) or the navigation callbacks from the caller. Only two values live in
 * this composition instead of the view model: the id of the closed pinned message and the draft
 * text in the input bar.
 */
package app.weldario.chat.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.weldario.chat.data.ChatMessage
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.EchoThemeColors

/**
 * 聊天群页主屏。
 *
 * 结构:
 *   顶栏（昵称/签到/积分/AI/任务/设置）
 *   置顶消息条
 *   消息列表（数量变化时自动滚到底）
 *   AI 思考中提示
 *   输入区（回复条 + 表情 + 输入框 + 发送钮）
 *   全局 toast
 */
@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    onOpenSettings: () -> Unit,
    onOpenTask: () -> Unit,
    onOpenAi: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes ChatScreen on every new ChatUiState emission, and every section
    // below reads from this same snapshot.
    val state by viewModel.uiState.collectAsState()
    // Colors are read once here and passed to the header and input bar; the smaller helpers read
    // EchoTheme.current on their own.
    val colors = EchoTheme.current

    // A Box is used so the toast, composed after the Column, is drawn over it rather than pushing
    // the layout.
    Box(
        modifier
            .fillMaxSize()
            .background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Inside this Column, MessageList takes weight(1f), so it absorbs all leftover height and
        // keeps the input bar pinned to the bottom.
        Column(Modifier.fillMaxSize()) {
            // 顶栏
            ChatHeader(
                state = state, colors = colors,
                onSignin = { viewModel.doSignin() },
                onGotoSettings = onOpenSettings,
                onGotoTask = onOpenTask,
                onGotoAI = onOpenAi,
            )

            HorizontalDivider(color = colors.border.copy(alpha = 0.6f))

            // 置顶消息条
            val pinned = state.pinnedMessage
            // ✕ hides the banner for the pinned message it shows; a message pinned later shows again.
            var closedPinId by remember { mutableStateOf<Long?>(null) }
            // All three checks must pass: a pin exists, deleted is not true (a null deleted counts
            // as shown), and its id differs from the closed one. For example, with closedPinId =
            // 5, pin 5 stays hidden but a new pin with id 7 appears.
            if (pinned != null && pinned.deleted != true && pinned.id != closedPinId) {
                // The banner's close button only calls this lambda; the hiding itself comes from
                // the id check above on the next recomposition.
                PinnedBanner(pinned, onClose = { closedPinId = pinned.id })
            }

            // 消息列表
            MessageList(
                messages = state.messages,
                nickname = state.nickname,
                loading = state.loading,
                onLongPress = { viewModel.setReplyingTo(it) },
                onReplyClick = {},
            )

            // AI 响应中提示
            if (state.aiResponding) {
                // This row sits between the list and the input bar and exists only while
                // aiResponding is true, so the list shrinks by its height when it appears.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = colors.accent, strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("AI 正在思考…", color = colors.textSub, fontSize = 12.sp)
                }
            }

            // 输入区
            ChatInputBar(
                state = state,
                colors = colors,
                onSend = { viewModel.sendMessage(it) },
                onCancelReply = { viewModel.setReplyingTo(null) },
            )
        }

        // 全局 toast
        state.toast?.let { msg -> ToastOverlay(msg, onDone = { viewModel.clearToast() }) }
    }
}

// ─── 顶栏 ───

@Composable
private fun ChatHeader(
    state: ChatUiState,
    colors: EchoThemeColors,
    onSignin: () -> Unit,
    onGotoSettings: () -> Unit,
    onGotoTask: () -> Unit,
    onGotoAI: () -> Unit,
) {
    // The title column takes weight(1f), so the fixed-size buttons on the right keep their width
    // and a long nickname gets ellipsized instead.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 头像
        Box(
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(0xFF7C3AED)),
        )
        Spacer(Modifier.width(8.dp))

        // 标题（上）+ 你的昵称/未设置（下）
        Column(Modifier.weight(1f)) {
            Text(
                "回声洞 · 群聊",
                color = if (colors.isDark) Color.White else Color(0xFF1A1A2E),
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // isNotBlank treats an empty or whitespace-only nickname as unset.
            Text(
                if (state.nickname.isNotBlank()) "你的昵称: ${state.nickname}" else "未设置昵称",
                color = colors.textSub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        // 签到按钮
        OutlinedButtonSmall(
            text = if (state.signedToday) "已签到" else "🎁 签到",
            enabled = !state.signedToday,
            onClick = onSignin,
            borderColor = Color(0xFFFDE047),
        )
        Spacer(Modifier.width(6.dp))
        // Points are shown exactly as stored in state, with no formatting.
        Text("积分 ${state.myPoints}", color = Color(0xFFFDE047), fontSize = 12.sp, fontWeight = FontWeight.Medium)

        Spacer(Modifier.width(6.dp))
        // The AI and task buttons draw emoji text instead of icons; each one only forwards its
        // navigation callback.
        IconButton(onClick = onGotoAI, modifier = Modifier.size(30.dp)) {
            Text("🤖", fontSize = 16.sp)
        }
        IconButton(onClick = onGotoTask, modifier = Modifier.size(30.dp)) {
            Text("🎯", fontSize = 16.sp)
        }
        IconButton(onClick = onGotoSettings, modifier = Modifier.size(30.dp)) {
            Icon(
                Icons.Default.Settings, contentDescription = "设置",
                tint = if (colors.isDark) Color.White.copy(alpha = 0.6f) else Color(0x99000000),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * borderColor has two roles: it is the enabled text color, and at 30% alpha it is the border. When
 * the button is disabled, only the text switches to textSub and the border keeps its color.
 * Sign-in passes enabled = !signedToday, so after signing in the button shows its done label and
 * ignores taps.
 */
@Composable
private fun OutlinedButtonSmall(text: String, enabled: Boolean, onClick: () -> Unit, borderColor: Color) {
    val colors = EchoTheme.current
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(26.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = borderColor,
            disabledContentColor = colors.textSub,
        ),
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.3f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
    ) {
        Text(text, fontSize = 11.sp)
    }
}

// ─── 置顶 banner ───

@Composable
private fun PinnedBanner(pinned: ChatMessage, onClose: () -> Unit) {
    val colors = EchoTheme.current
    // Only the sender nick and a single ellipsized line of the pinned text are shown, whatever the
    // message length.
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.self1.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("📌 ", fontSize = 12.sp)
        Column(Modifier.weight(1f)) {
            Text(pinned.nick, color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text(pinned.text, color = colors.textSub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Default.Close, contentDescription = "关闭", tint = colors.textSub, modifier = Modifier.size(14.dp))
        }
    }
}

// ─── 消息列表 ───

@Composable
private fun ColumnScope.MessageList(
    messages: List<ChatMessage>,
    nickname: String,
    loading: Boolean,
    onLongPress: (ChatMessage) -> Unit,
    onReplyClick: (ChatMessage) -> Unit,
) {
    // The list state is remembered, so the scroll position survives the frequent recompositions
    // caused by new ui states.
    val listState = rememberLazyListState()
    val colors = EchoTheme.current

    // 消息数量变化时滚到底
    LaunchedEffect(messages.size) {
        // The effect is keyed on the message count, so it does not rerun for edits that keep the
        // same count. The empty check prevents scrolling to index -1.
        if (messages.isNotEmpty()) {
            // If the count changes again within these 50 ms, the running effect is cancelled and
            // restarted with the new size, so only the latest count scrolls.
            kotlinx.coroutines.delay(50)
            // This scrolls to the last index; for example, 12 messages scroll to item 11.
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // The loading state wins over both the empty state and the list, and the early return leaves
    // the LazyColumn out of composition.
    if (loading) {
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
            CircularProgressIndicator(color = colors.accent)
        }
        return
    }
    // The placeholder also takes weight(1f), so the input bar stays at the bottom when there are
    // no messages.
    if (messages.isEmpty()) {
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("💬", fontSize = 36.sp)
                Spacer(Modifier.height(8.dp))
                Text("还没有消息，发一条吧", color = colors.textSub, fontSize = 14.sp)
            }
        }
        return
    }

    LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
        // Keying items by id lets Compose keep each bubble's identity when messages are inserted.
        // Ids must be unique, because LazyColumn rejects a duplicate key. quoted is found by
        // scanning the loaded list for replyTo, and it is null when no loaded message has that id.
        items(messages, key = { it.id }) { msg ->
            MessageBubble(
                msg = msg,
                selfNick = nickname,
                onLongPress = onLongPress,
                onReplyClick = onReplyClick,
                quoted = messages.firstOrNull { it.id == msg.replyTo },
            )
        }
    }
}

// ─── 输入栏 ───

@Composable
private fun ChatInputBar(
    state: ChatUiState,
    colors: EchoThemeColors,
    onSend: (String) -> Unit,
    onCancelReply: () -> Unit,
) {
    // The draft lives in plain remember, not in the view model, so it survives recomposition but
    // not removal from composition or a configuration change.
    var text by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current

    // imePadding lifts the whole bar, reply strip included, above the soft keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (colors.isDark) Color(0xCC050010) else Color(0xF2F2F8F2))
            .imePadding(),
    ) {
        // 回复条
        state.replyingTo?.let { reply ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // take(20) cuts the quoted text before the single-line ellipsis applies, so a
                // 50-character message shows only its first 20 characters.
                Text(
                    "↩ 回复 ${reply.nick}: ${reply.text.take(20)}",
                    color = colors.textSub, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onCancelReply, modifier = Modifier.size(22.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "取消",
                        tint = colors.textSub, modifier = Modifier.size(14.dp))
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // 表情按钮占位
            IconButton(
                onClick = {},
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.other),
            ) {
                Text("😊", fontSize = 16.sp)
            }

            // 输入框（最多 150 字）
            Spacer(Modifier.width(6.dp))
            // An edit whose result exceeds 150 characters is discarded as a whole, not truncated.
            // For example, pasting 20 characters into a 140-character draft gives 160, so the
            // field stays at 140.
            TextField(
                value = text,
                onValueChange = { if (it.length <= 150) text = it },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                placeholder = { Text("说点什么…  @AI 召唤AI助手", color = colors.textSub, fontSize = 13.sp) },
                textStyle = TextStyle(fontSize = 14.sp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = if (colors.isDark) Color.White else Color(0xFF1A1A2E),
                    unfocusedTextColor = if (colors.isDark) Color.White else Color(0xFF1A1A2E),
                    focusedContainerColor = colors.other,
                    unfocusedContainerColor = colors.other,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = colors.accent,
                ),
                shape = RoundedCornerShape(20.dp),
            )

            Spacer(Modifier.width(6.dp))
            // 发送钮
            Button(
                onClick = {
                    if (text.isNotBlank()) {
                        // The text is sent untrimmed; the isNotBlank check only stops empty or
                        // whitespace-only drafts.
                        onSend(text)
                        // The draft is cleared right after onSend returns, whatever happens to the
                        // message afterward.
                        text = ""
                    }
                },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.self1,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text("发", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

// ─── 全局 toast ───

@Composable
private fun ToastOverlay(msg: String, onDone: () -> Unit) {
    val colors = EchoTheme.current
    // The timer is keyed on the message text. A different toast restarts the two-second countdown,
    // but the same string arriving while it is shown does not. If the toast is cleared early, this
    // overlay leaves composition and the pending delay is cancelled.
    LaunchedEffect(msg) {
        kotlinx.coroutines.delay(2000)
        onDone()
    }
    // The full-size Box with 80 dp bottom padding places the toast near the bottom of the screen,
    // clear of the input bar area.
    Box(
        Modifier.fillMaxSize().padding(bottom = 80.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Tapping the toast calls onDone immediately, which dismisses it before the two seconds
        // run out.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = if (colors.isDark) Color(0xFF333333) else Color(0xFF2D2D2D),
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { onDone() },
        ) {
            Text(
                msg,
                color = Color.White, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}
