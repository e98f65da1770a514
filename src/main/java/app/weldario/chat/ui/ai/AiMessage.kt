package app.weldario.chat.ui.ai

/** AI 聊天消息条目 */
data class AiMessage(
    val role: String,       // 如 "user"、"assistant"
    val content: String,    // 消息文本
    val time: Long = System.currentTimeMillis()
)
