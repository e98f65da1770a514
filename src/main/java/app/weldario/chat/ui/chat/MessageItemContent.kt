/*
 * Draws the list item at an index as one bubble, with both callbacks bound to that message and its
 * quoted message attached.
 */
package app.weldario.chat.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.weldario.chat.data.ChatMessage

/**
 * 默认的单条消息渲染：每条消息一个气泡。
 */
class MessageItemContent(
    private val items: List<ChatMessage>,
    private val selfNick: String,
    private val onLongPress: (ChatMessage) -> Unit,
    private val onReplyClick: (ChatMessage) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Bound lambdas are remembered per callback and message; quoted is the first list item
        // whose id equals msg.replyTo, or null when none matches.
        MessageBubble(
            msg,
            selfNick,
            remember<(ChatMessage) -> Unit>(onLongPress, msg) { { onLongPress(msg) } },
            remember<(ChatMessage) -> Unit>(onReplyClick, msg) { { _ -> onReplyClick(msg) } },
            quoted = items.firstOrNull { it.id == msg.replyTo },
        )
    }
}
