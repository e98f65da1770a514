/*
 * Renders a full-screen AI chat driven entirely by `AiChatViewModel.uiState`: it reads messages,
 * input, the thinking flag, the model and attempt values, and the error from that state. Every
 * user action (typing, sending, quick questions, clearing history, dismissing the error) goes back
 * through the view model's methods rather than local state. `AiChatScreen` stacks a top bar, then
 * either the empty-state welcome or a lazy message list, then an optional error strip, then the
 * input bar. `AiBubble` draws each message, and two private helpers format times and split very
 * long user text.
 */
package app.weldario.chat.ui.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.weldario.chat.ui.SvgIcon
import app.weldario.chat.ui.chat.MessageContent
import app.weldario.chat.ui.chat.sanitizeText
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.EchoThemeColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// ============================================================
//  AI 对话界面
// ============================================================

@Composable
fun AiChatScreen(
    viewModel: AiChatViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // `collectAsState` triggers recomposition on each new state emission, and every branch below
    // reads this one snapshot.
    val state by viewModel.uiState.collectAsState()
    val c = EchoTheme.current

    // 系统返回直接调用 onBack
    BackHandler(onBack = onBack)

    // Only the middle child (empty state or list) gets `weight(1f)`, so it absorbs the leftover
    // height and keeps the top bar and input bar at their natural sizes.
    Column(modifier = modifier.fillMaxSize().background(c.bg)) {
        // —— 顶栏：返回 + 渐变头像 + 标题 + 副标题 + 清空按钮 ——
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(c.bg.copy(alpha = 0.92f))
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.textSub)
            }
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(c.self1, c.self2))),
                contentAlignment = Alignment.Center,
            ) {
                SvgIcon("robot", 20.dp, tint = Color.White)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("AI 对话",
                    color = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // While thinking, the subtitle shows the live model name and attempt number from
                // state, e.g. attempt 2 gives "第 2 次尝试…"; otherwise it is a fixed string that
                // reads nothing from state.
                Text(
                    if (state.thinking) "模型 ${state.currentModel} · 第 ${state.attempt} 次尝试…"
                    else "默认 glm-4-flash · 失败自动切换 glm-4.7-flash",
                    color = c.textSub, fontSize = 10.sp,
                )
            }
            // History is cleared immediately on tap, with no confirmation step in this screen.
            IconButton(onClick = { viewModel.clearHistory() }) {
                Icon(Icons.Filled.DeleteSweep, "清空对话", Modifier.size(18.dp), tint = c.textSub)
            }
        }

        // —— 消息列表 ——
        val listState = rememberLazyListState()
        // Keyed on both message count and the thinking flag, so it relaunches when a message is
        // added or removed and when thinking toggles. The 50 ms delay gives the list time to lay
        // out the new item before scrolling to the last index, e.g. 3 messages scroll to index 2.
        LaunchedEffect(state.messages.size, state.thinking) {
            // With no messages the list is not shown and the last index would be -1, so the scroll
            // is skipped.
            if (state.messages.isEmpty()) return@LaunchedEffect
            delay(50); listState.animateScrollToItem(state.messages.size - 1)
        }
        // A quick question is written into the input first and then sent, so `sendMessage` must
        // see the updated input; swapping the two calls would send the old text.
        if (state.messages.isEmpty()) {
            // —— 空状态：欢迎 + 快捷提问 ——
            AiEmptyState(modifier = Modifier.weight(1f), c = c, onQuickAsk = { q ->
                viewModel.updateInput(q); viewModel.sendMessage()
            })
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Items have no key, so identity follows position; the index parameter is unused.
                itemsIndexed(state.messages) { _, msg -> AiBubble(msg, c.isDark) }
            }
        }

        // —— 错误条 ——
        state.error?.let { err ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(err, modifier = Modifier.weight(1f), color = Color(0xFFF87171), fontSize = 12.sp)
                // Remembered inside the error branch, so a new source is created each time an
                // error appears; `indication = null` removes the ripple on the dismiss text.
                val src = remember { MutableInteractionSource() }
                Text("知道了", modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable(interactionSource = src, indication = null) { viewModel.clearError() }
                    .padding(4.dp), color = c.accent, fontSize = 12.sp)
            }
        }

        // —— 底部输入栏 ——
        AiInputBar(
            input = state.input, thinking = state.thinking,
            onInputChange = { viewModel.updateInput(it) }, onSend = { viewModel.sendMessage() },
            c = c,
        )
    }
}

/**
 * The caller passes a modifier that already carries `weight(1f)`, and `fillMaxSize` fills that
 * share so the content centres in the free space. Each of the three fixed question chips hands its
 * own text to `onQuickAsk`.
 */
@Composable
private fun AiEmptyState(
    modifier: Modifier = Modifier, c: EchoThemeColors, onQuickAsk: (String) -> Unit
) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // —— 机器人大图标：渐变底 + 描边 ——
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(c.self1.copy(alpha = 0.35f), c.self2.copy(alpha = 0.2f)),
                    ),
                )
                .border(1.dp, c.accent.copy(alpha = 0.25f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            SvgIcon("robot", 34.dp, tint = c.accent)
        }
        Spacer(Modifier.height(14.dp))
        Text("我是回声洞的 AI 助手",
            color = if (c.isDark) Color.White else Color(0xFF1A1A2E),
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("有什么想问的？直接输入，或试试下面的问题",
            color = c.textSub, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))
        // —— 快捷提问胶囊 ——
        listOf("帮我写一个HTML页面", "用Kotlin写个示例", "讲个冷笑话").forEach { q ->
            Row(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(c.other.copy(alpha = 0.5f))
                    .clickable { onQuickAsk(q) }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SvgIcon("chat", 14.dp, tint = c.accent)
                Spacer(Modifier.width(8.dp))
                Text(q, color = c.textSub, fontSize = 13.sp)
            }
        }
    }
}

// ============================================================
//  AI 消息气泡
// ============================================================
@Composable
internal fun AiBubble(msg: AiMessage, isDark: Boolean) {
    val c = EchoTheme.current
    // Only the exact role "user" is right-aligned; any other role value, including unexpected
    // ones, is drawn as an assistant reply.
    val isUser = msg.role == "user"
    val cfg = LocalConfiguration.current
    // Both bubble columns are capped at 82% of the screen width, e.g. a 400 dp wide screen gives
    // 328 dp.
    val maxW = (cfg.screenWidthDp * 0.82f).dp
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top) {
        if (isUser) {
            // The weighted spacer takes all free width and pushes the user column to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Column(modifier = Modifier.widthIn(max = maxW), horizontalAlignment = Alignment.End) {
                Text(formatChatTime(msg.time),
                    modifier = Modifier.padding(end = 4.dp, bottom = 3.dp),
                    color = c.textSub, fontSize = 9.sp)
                // The small top-end corner points the user bubble toward the right side; the
                // assistant bubble mirrors this with a small top-start corner.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp))
                        .background(Brush.linearGradient(listOf(c.self1, c.self2)))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // User text goes through `sanitizeText` and then `breakLongText`, and is shown
                    // as a plain `Text`. Assistant replies go to `MessageContent` instead.
                    Text(breakLongText(sanitizeText(msg.content)),
                        color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        } else {
            // The assistant avatar sits in the same row, before the column, so the bubble cap of
            // `maxW` applies in addition to the avatar and spacer width.
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(c.self1, c.self2))),
                contentAlignment = Alignment.Center,
            ) { SvgIcon("robot", 16.dp, tint = Color.White) }
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.widthIn(max = maxW), horizontalAlignment = Alignment.Start) {
                Text("AI助手 · ${formatChatTime(msg.time)}",
                    modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
                    color = c.textSub, fontSize = 9.sp)
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp))
                        .background(c.other)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The width limit passed down is `maxW` minus 48 dp, e.g. 328 dp becomes 280
                    // dp.
                    MessageContent(msg.content,
                        if (isDark) Color.White else Color(0xFF1A1A2E), c.accent, maxW - 48.dp)
                }
            }
        }
    }
}

@Composable
private fun AiInputBar(
    input: String, thinking: Boolean,
    onInputChange: (String) -> Unit, onSend: () -> Unit, c: EchoThemeColors,
) {
    // `imePadding` comes before the inner padding, so the whole bar lifts above the soft keyboard
    // while keeping its own 8 dp spacing.
    Row(modifier = Modifier.fillMaxWidth().background(c.bg).imePadding().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom) {
        // The field has a fixed 44 dp height that matches the button, and its text colour follows
        // the dark or light theme like the rest of the screen.
        TextField(value = input, onValueChange = onInputChange,
            modifier = Modifier.weight(1f).height(44.dp),
            textStyle = TextStyle(fontSize = 14.sp),
            placeholder = { Text("输入问题…（Enter 发送）", color = c.textSub, fontSize = 13.sp) },
            shape = RoundedCornerShape(22.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                unfocusedTextColor = if (c.isDark) Color.White else Color(0xFF1A1A2E),
                focusedContainerColor = c.other, unfocusedContainerColor = c.other,
                cursorColor = c.accent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ))
        Spacer(Modifier.width(6.dp))
        // Sending is enabled only when no reply is pending and the input has a non-whitespace
        // character, so blank input cannot be sent from here. The quick-ask path does not pass
        // through this check.
        Button(onClick = onSend, modifier = Modifier.height(44.dp),
            enabled = !thinking && input.isNotBlank(),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.self1),
            contentPadding = PaddingValues(horizontal = 16.dp)) {
            // While thinking, a small spinner replaces the icon and label, and the disabled state
            // blocks repeat taps.
            if (thinking) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else { Icon(Icons.AutoMirrored.Filled.Send, "发送", Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("发送", fontSize = 13.sp) }
        }
    }
}

/**
 * Formats in the device's default locale and time zone. A new formatter is built on every call,
 * and any exception yields an empty string, so the assistant header then reads "AI助手 · " with no
 * time.
 */
private fun formatChatTime(millis: Long): String = try {
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
} catch (e: Exception) { "" }

// 超长文本每 1000 字符插入零宽空格，便于换行
private fun breakLongText(text: String): String {
    // Text of 4000 characters or fewer is returned unchanged, so splitting only starts above that
    // length.
    if (text.length <= 4000) return text
    // The capacity counts one extra character per 1000, e.g. 4500 characters reserve 4504, which
    // is exactly the final length.
    val out = StringBuilder(text.length + text.length / 1000)
    var i = 0
    while (i < text.length) {
        val end = minOf(i + 1000, text.length)
        out.append(text, i, end)
        // No separator is added after the last chunk; a 4500-character text gets breaks after
        // 1000, 2000, 3000 and 4000, for four zero-width spaces in total.
        if (end < text.length) out.append('\u200B')
        i = end
    }
    return out.toString()
}
