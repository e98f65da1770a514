package app.weldario.chat.ui.ai

/** UI 状态 */
data class AiChatUiState(
    val messages: List<AiMessage> = emptyList(),
    val input: String = "",
    val thinking: Boolean = false,
    val currentModel: String = "glm-4-flash",
    val attempt: Int = 0,
    val error: String? = null,
    val toast: String? = null,
)
