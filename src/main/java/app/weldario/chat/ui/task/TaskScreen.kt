/*
 * Renders a task-center screen with the user's AI point balance, three task rows and a usage note.
 * TaskScreen holds no state of its own. The balance and the signed-today flag come from the
 * caller, and a sign-in tap is only reported through onSignin, so the caller must pass new values
 * before the sign-in row shows as finished. Each row is drawn by TaskItem, which uses its done
 * flag to pick both the labels and whether the action text reacts to taps.
 */
package app.weldario.chat.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.EchoThemeColors

/**
 * 任务中心页：每日签到 / 群聊发言 / @AI 召唤 + 积分余额 + 消耗说明。
 */
@Composable
fun TaskScreen(
    myPoints: Int,
    signedToday: Boolean,
    onBack: () -> Unit,
    onSignin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme colors are read once per composition, and isDark selects between white and a dark
    // title color here and in TaskItem.
    val colors = EchoTheme.current
    Column(modifier = modifier.fillMaxSize().background(colors.bg)) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = colors.textSub)
            }
            Text(
                "任务中心",
                color = if (colors.isDark) Color.White else Color(0xFF1A1A2E),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // This inner column takes the rest of the height and scrolls, so the rows and the closing
        // note stay reachable on short screens.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // 积分余额
            Box(
                Modifier.fillMaxWidth()
                    .background(colors.self1.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
                    .padding(18.dp),
            ) {
                Column {
                    // The balance is shown exactly as passed; for example, 120 renders as "积分
                    // 120". This screen only states the per-10-character cost and does no cost
                    // calculation itself.
                    Text("积分 $myPoints", color = Color(0xFFFDE047), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text("我的 AI 积分（每 10 字消耗 1 积分）", modifier = Modifier.padding(top = 2.dp), color = colors.textSub, fontSize = 12.sp)
                }
            }
            // In the sign-in row below, done is signedToday and onSignin is called only when
            // signedToday is false. TaskItem also turns off the click once done is true, so a
            // second tap on the same day is ignored twice over.
            Spacer(Modifier.height(16.dp))

            // 每日签到
            TaskItem(
                icon = "\uD83C\uDF81", title = "每日签到",
                desc = "每天签到领 50 AI 积分",
                points = "+50", done = signedToday,
                onClick = { if (!signedToday) onSignin() },
                btnLabel = "签到",
                colors = colors,
            )
            Spacer(Modifier.height(12.dp))

            // 群聊发言（无操作）
            val onChat = remember { { } }
            // The chat row gets a remembered empty lambda, so its button does nothing. Because
            // done is fixed to false, the row never shows as finished.
            TaskItem(
                icon = "\uD83D\uDCAC", title = "群聊发言",
                desc = "在群里正常聊天即可（不消耗积分）",
                points = "—", done = false,
                onClick = onChat, btnLabel = "去聊天",
                colors = colors,
            )
            Spacer(Modifier.height(12.dp))

            // @AI 召唤（无操作）
            val onSummon = remember { { } }
            // Like the chat row, this row's handler is an empty remembered lambda and its done
            // flag is always false.
            TaskItem(
                icon = "\uD83E\uDD16", title = "召唤 AI 助手",
                desc = "在群里发送 @AI + 你的问题，AI 会回复",
                points = "消耗", done = false,
                onClick = onSummon, btnLabel = "了解",
                colors = colors,
            )

            Spacer(Modifier.height(16.dp))
            Text(
                "提示：@AI 召唤后，每 10 字消耗 1 积分；积分为 0 时需要等第二天签到补充。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colors.textSub, fontSize = 11.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws one task card: an icon tile, a title with a status badge, a description and a trailing
 * action label. All of these take their look from done and the theme colors.
 */
@Composable
private fun TaskItem(
    icon: String,
    title: String,
    desc: String,
    points: String,
    done: Boolean,
    btnLabel: String,
    onClick: () -> Unit,
    colors: EchoThemeColors,
) {
    Row(
        Modifier.fillMaxWidth()
            .background(colors.other.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(colors.other, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = 20.sp) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon tile and the action
        // label, so a long description wraps rather than pushing the label off the card.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = if (colors.isDark) Color.White else Color(0xFF1A1A2E), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                // When done is true, the badge shows a green finished mark; otherwise it shows the
                // points string in yellow.
                Text(
                    if (done) "✓ 已完成" else points,
                    color = Color(if (done) 0xFF34D399 else 0xFFFDE047), fontSize = 11.sp,
                )
            }
            Text(desc, modifier = Modifier.padding(top = 2.dp), color = colors.textSub, fontSize = 12.sp)
        }
        // clickable is enabled only while done is false. After that the label changes to 已完成 in
        // the subdued text color and taps no longer reach onClick.
        Text(
            if (done) "已完成" else btnLabel,
            modifier = Modifier.padding(4.dp).clickable(enabled = !done, onClick = onClick),
            color = if (done) colors.textSub else colors.accent,
            fontSize = 12.sp,
        )
    }
}
