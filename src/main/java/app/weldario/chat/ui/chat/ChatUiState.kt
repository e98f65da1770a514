package app.weldario.chat.ui.chat

import app.weldario.chat.data.ChatMessage

/** 聊天界面的 UI 状态数据类。 */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = true,
    val nickname: String = "",
    val myPoints: Int = 50,
    val signedToday: Boolean = false,
    val loggedIn: Boolean = false,
    val connected: Boolean = false,
    val toast: String? = null,
    val pinnedMessage: ChatMessage? = null,
    val replyingTo: ChatMessage? = null,
    val aiResponding: Boolean = false,
    val themeName: String = "default",
)
