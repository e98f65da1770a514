/*
 * Holds one chat message decoded from snake_case JSON keys, with a helper that splits raw content
 * into a nickname and text.
 */
package app.weldario.chat.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long = 0,
    val content: String = "",
    @SerialName("created_at")
    val createdAt: String = "",
    val deleted: Boolean? = null,
    val pinned: Boolean? = null,
    @SerialName("reply_to")
    val replyTo: Long? = null,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("image_source")
    val imageSource: String? = null,
    val nick: String = "匿名",
    val text: String = "",
    // 标识是否为自己发送的消息
    val isSelf: Boolean = false,
) {
    companion object {
        // 从 "昵称：内容" 或 "nick:text" 格式中解析 nick 和 text
        fun parse(content: String): Pair<String, String> {
            val cnIdx = content.indexOf('：')
            val asIdx = content.indexOf(':')
            val idx = when {
                // Whichever colon comes first wins; position 0 never counts, so "a:b：c" yields
                // ("a", "b：c").
                cnIdx > 0 && (asIdx < 0 || cnIdx < asIdx) -> cnIdx
                asIdx > 0 -> asIdx
                else -> -1
            }
            if (idx > 0) {
                return content.substring(0, idx) to content.substring(idx + 1)
            }
            // With no separator after the first character, the whole content is kept as text under
            // the default nickname.
            return "匿名" to content
        }
    }
}
