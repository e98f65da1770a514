/*
 * Holds the AI chat screen state in one StateFlow and persists the conversation in Prefs as a JSON
 * array. On creation it restores saved messages. sendMessage appends the user's text, saves it,
 * then calls AiClient in viewModelScope and appends either the reply or an error. The thinking
 * flag blocks further sends until that call ends.
 */
package app.weldario.chat.ui.ai

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.weldario.chat.data.AiClient
import app.weldario.chat.data.AiConfig
import app.weldario.chat.data.Prefs
import app.weldario.chat.ui.chat.sanitizeText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 对话 ViewModel
 *
 * 管理聊天状态、消息历史、AI 调用。
 * UI 订阅 [uiState]。
 */
class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)
    private val aiClient = AiClient()

    /**
     * Every update replaces the whole state through copy(), so collectors always see one complete
     * snapshot.
     */
    private val _uiState = MutableStateFlow(AiChatUiState())
    val uiState: StateFlow<AiChatUiState> = _uiState.asStateFlow()

    init {
        loadHistory()
    }

    /** 从 Prefs 加载聊天历史 */
    private fun loadHistory() {
        val raw = prefs.aiChatHistory
        // A blank value, as written by clearHistory, counts as no history and keeps the default
        // empty list.
        if (raw.isNotBlank()) {
            try {
                val arr = JSONArray(raw)
                val msgs = mutableListOf<AiMessage>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. Missing fields fall back to role
                    // user, empty content and the current time.
                    val obj = arr.optJSONObject(i) ?: continue
                    msgs.add(AiMessage(
                        role = obj.optString("role", "user"),
                        content = sanitizeText(obj.optString("content", "")),
                        time = obj.optLong("time", System.currentTimeMillis())
                    ))
                }
                _uiState.value = _uiState.value.copy(messages = msgs)
            } catch (_: Exception) { /* 解析失败时保持原状态 */ }
        }
    }

    /** 保存聊天历史到 Prefs */
    private fun saveHistory() {
        val arr = JSONArray()
        // Only the newest 100 messages are stored. With 130 in memory, the first 30 are gone after
        // the next launch, though the in-memory list is not trimmed.
        for (msg in _uiState.value.messages.takeLast(100)) {
            arr.put(JSONObject()
                .put("role", msg.role)
                .put("content", sanitizeText(msg.content))
                .put("time", msg.time))
        }
        prefs.aiChatHistory = arr.toString()
    }

    /** 更新输入内容 */
    fun updateInput(text: String) {
        _uiState.value = _uiState.value.copy(input = text)
    }

    /** 发送消息并调用 AI */
    fun sendMessage() {
        val state = _uiState.value
        val text = state.input.trim()
        // Returning while thinking is true keeps overlapping requests from interleaving their
        // replies.
        if (text.isBlank() || state.thinking) return

        // "清空对话" —— 直接清历史
        if (text == "清空对话") {
            // This exact input works as a command that wipes history and is never added as a
            // message.
            clearHistory()
            updateInput("")
            return
        }

        // 追加用户消息
        val userMsg = AiMessage("user", sanitizeText(text))
        _uiState.value = state.copy(
            messages = state.messages + userMsg,
            input = "",
            thinking = true,
            attempt = 0,
            error = null
        )
        // The user's message is saved before the request, so it survives a failed call.
        saveHistory()

        viewModelScope.launch {
            // 构建对话消息列表（包含系统提示词）
            val chatHistory = _uiState.value.messages
                .filter { it.role != "system" }
                .map { AiClient.ChatMsg(it.role, it.content) }

            // The system prompt always goes first. Stored system messages are filtered out above,
            // so it appears only once.
            val allMessages = listOf(
                AiClient.ChatMsg("system", AiConfig.SYSTEM_PROMPT)
            ) + chatHistory

            try {
                // 调用 AI
                val reply = aiClient.chat(allMessages) { modelName, progress ->
                    _uiState.value = _uiState.value.copy(currentModel = modelName, attempt = progress)
                }

                // Rereads _uiState.value instead of the earlier snapshot, because the input and
                // progress fields may have changed while the call was suspended.
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages + AiMessage("assistant", sanitizeText(reply)),
                    thinking = false,
                    currentModel = "glm-4-flash",
                    attempt = 0
                )
                saveHistory()
            } catch (e: Exception) {
                // On failure the user message stays without a reply. The exception text, or the
                // fallback, remains until clearError.
                _uiState.value = _uiState.value.copy(
                    thinking = false,
                    currentModel = "glm-4-flash",
                    attempt = 0,
                    error = e.message ?: "AI 服务暂时不可用"
                )
            }
        }
    }

    /** 清空聊天历史 */
    fun clearHistory() {
        _uiState.value = _uiState.value.copy(messages = emptyList(), error = null)
        prefs.aiChatHistory = ""
    }

    /** 清除错误提示 */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
