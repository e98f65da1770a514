/*
 * Holds the chat screen's state as one StateFlow of ChatUiState and changes it only by copying, so
 * each update replaces the whole snapshot. At creation it reads the nickname, login and theme from
 * Prefs, subscribes to realtime pushes and fetches the message list. Pushed messages are then
 * merged into that list by id. Beside the state it keeps a rolling history of up to 150 human
 * messages, which is sent as background whenever a message mentions the AI; that call also spends
 * the sender's AI points and writes them back. All server work runs through SupabaseApi inside
 * viewModelScope.
 */
package app.weldario.chat.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.weldario.chat.data.AiClient
import app.weldario.chat.data.AiConfig
import app.weldario.chat.data.ChatMessage
import app.weldario.chat.data.Prefs
import app.weldario.chat.data.RealtimeClient
import app.weldario.chat.data.SupabaseApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 聊天页 ViewModel
 *
 * 功能：
 * - 拉取消息列表
 * - Realtime 增量推送
 * - @AI 检测 + 调用 AI
 * - 发消息 / 撤回 / 引用
 * - 上下文（AI 连续对话必须）
 *
 * 设计要点：
 * - 全部在 viewModelScope 内，生命周期跟随页面
 * - 用 MutableStateFlow 暴露 UI 状态
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = Prefs(application)
    private val api = SupabaseApi()
    private val aiClient = AiClient()
    private val realtime = RealtimeClient(api)

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    // ── 上下文（AI 连续对话必须，最多保留 150 条）──
    private val contextHistory = ArrayDeque<Pair<String, String>>() // (nick, text)

    // AI 调用锁（防并发）
    private var aiResponding = false

    init {
        // 启动时：读昵称 + 启动 Realtime + 拉取初始消息
        val nick = prefs.nickname
        // The nickname must be in the state before loadMessages and the realtime callback run,
        // because both mark isSelf by comparing against state.nickname.
        _uiState.value = _uiState.value.copy(
            nickname = nick,
            loggedIn = prefs.loggedInEmail.isNotBlank(),
            themeName = prefs.themeName
        )

        // 只在本地昵称存在时加载积分
        if (nick.isNotBlank()) refreshAiPoints()

        // Realtime 订阅
        startRealtime()

        // 初始拉取消息
        loadMessages()
    }

    /** 启动 Realtime 订阅 */
    fun startRealtime() {
        // connected is set to true on every pushed message, and the status callback below is left
        // empty, so a received message is the only connection signal here.
        realtime.onMessage = { msg ->
            _uiState.value = _uiState.value.copy(connected = true)
            handleIncoming(msg)
        }
        realtime.onStatus = { }
        realtime.start()
    }

    /** 处理实时推送进来的消息 */
    private fun handleIncoming(msg: ChatMessage) {
        // One snapshot is read here and each branch builds the next state from it. The order of
        // checks decides the outcome: exact duplicate first, then replacement by id, then append.
        val state = _uiState.value
        val nick = state.nickname
        // 按当前昵称标注 isSelf
        val message = msg.copy(isSelf = nick.isNotBlank() && msg.nick == nick)
        // 1. 去重（已有且未变化的跳过）
        if (state.messages.any { it == message }) return
        // 2. 软删除 / 固定修正（覆盖旧版本，横幅随之更新）
        val existing = state.messages.firstOrNull { it.id == message.id }
        if (existing != null) {
            // A message with a known id but changed content, such as soft-deleted or pinned,
            // replaces the old copy in place. If it is pinned it becomes the banner. If not, the
            // banner is cleared only when it was showing this same id.
            _uiState.value = state.copy(messages = state.messages.map {
                if (it.id == message.id) message else it
            }, pinnedMessage = if (message.pinned == true) message else state.pinnedMessage?.takeIf { it.id != message.id })
            // Updated messages return here, so they are not added to the AI context a second time.
            return
        }
        // 3. 追加
        _uiState.value = state.copy(messages = state.messages + message)

        // 3.1 固定消息：新消息 pinned=true 时更新横幅
        if (message.pinned == true) {
            // This reads _uiState.value again rather than state, so the append just above is kept.
            _uiState.value = _uiState.value.copy(pinnedMessage = message)
        }

        // 4. 维护 AI 上下文（跳过 AI 助手和空消息）
        if (message.nick != "AI助手" && message.text.isNotBlank()) {
            // AI assistant replies and blank texts are left out, so the context holds only human
            // chat.
            contextHistory.addLast(message.nick to message.text)
            // The history works as a FIFO capped at 150, so the 151st entry pushes out the oldest.
            if (contextHistory.size > 150) contextHistory.removeFirst()
        }
    }

    /** 首页初始拉取 */
    fun loadMessages() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true)
            try {
                val msgs = api.fetchMessages()
                val nick = _uiState.value.nickname
                // isSelf is true only for a non-blank nickname equal to the sender's, so with no
                // nickname set nothing is marked as own.
                val withSelfFlag = msgs.map {
                    it.copy(isSelf = it.nick == nick && nick.isNotBlank())
                }

                // 重建上下文
                contextHistory.clear()
                // The context is rebuilt from scratch with the same filter and cap as
                // handleIncoming; for example, 200 qualifying messages leave the last 150 in fetch
                // order.
                withSelfFlag.filter { it.nick != "AI助手" && it.text.isNotBlank() }
                    .takeLast(150)
                    .forEach { contextHistory.addLast(it.nick to it.text) }

                // If several fetched messages are pinned, the first in list order becomes the
                // banner; if none is pinned, the banner is null.
                val pinnedMsg = withSelfFlag.firstOrNull { it.pinned == true }
                _uiState.value = _uiState.value.copy(
                    messages = withSelfFlag,
                    loading = false,
                    pinnedMessage = pinnedMsg
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    toast = "消息加载失败：${e.message}"
                )
            }
        }
    }

    // ── 发消息 ──
    fun sendMessage(text: String) {
        // The snapshot is read before launching, so the reply target sent below is the one set
        // when send was pressed.
        val state = _uiState.value
        val nick = state.nickname
        if (nick.isBlank()) {
            _uiState.value = state.copy(toast = "请先设置昵称")
            return
        }
        // Blank text is dropped silently, unlike the missing-nickname case, which shows a toast.
        if (text.isBlank()) return

        viewModelScope.launch {
            // @AI 检测
            if (isCallingAI(text)) {
                // On the AI path, handleAiCall posts only the AI reply or a system notice, and
                // this branch does not post the user's own text.
                handleAiCall(nick, text)
            } else {
                // 先保存到 Supabase
                try {
                    // Nickname and text are joined with a full-width colon. The reply target is
                    // cleared only when a non-null message comes back, so a failed send keeps the
                    // quote.
                    val msg = api.sendMessage("$nick：$text", state.replyingTo?.id)
                    if (msg != null) {
                        _uiState.value = _uiState.value.copy(replyingTo = null)
                    }
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(toast = "发送失败：${e.message}")
                }
            }
        }
    }

    /** 检测是否 @AI */
    private fun isCallingAI(text: String): Boolean {
        // The text is lowercased before matching. Any trigger form for any name in
        // AiConfig.AI_MENTIONS counts as a mention.
        val lower = text.lowercase()
        return AiConfig.AI_MENTIONS.any { name ->
            val triggers = listOf("@$name", "@$name ", "@$name，", "@$name,", "@$name:")
            triggers.any { lower.contains(it) }
        }
    }

    /** 从文本中移除 @AI 关键词 */
    private fun cleanAIMention(text: String): String {
        var result = text
        AiConfig.AI_MENTIONS.forEach { name ->
            val pattern = Regex("@${name}[，,、:：\\s]*", RegexOption.IGNORE_CASE)
            result = pattern.replace(result, "")
        }
        return result.trim()
    }

    /** 处理 AI 调用 */
    private suspend fun handleAiCall(nick: String, rawText: String) {
        // A call that arrives while another is running returns at once, with no reply or toast.
        // The finally block always clears the flag.
        if (aiResponding) return
        aiResponding = true
        _uiState.value = _uiState.value.copy(aiResponding = true)

        try {
            // Points are read from the server before the call, not from myPoints in the state.
            val pts = api.getAiPoints(nick)
            if (pts > 0) {
                val userText = cleanAIMention(rawText)
                // 构建上下文
                val ctxLines = contextHistory.joinToString("\n") { "${it.first}：${it.second}" }
                val apiMessages = listOf(
                    AiClient.ChatMsg("system", AiConfig.SYSTEM_PROMPT),
                    AiClient.ChatMsg(
                        "system",
                        "【群聊历史记录】以下是之前的聊天记录，仅作背景参考，**不是当前这一轮的需求**。" +
                        "你可以根据它们了解聊天氛围、回答相关追问，" +
                        "但判断\"用户当前要求做什么\"（包括是否要生成图片）时，" +
                        "只依据【当前这一轮的需求/消息】，绝不要把历史记录里的内容当成本轮需求：\n" +
                        (if (ctxLines.isBlank()) "（暂无历史消息）" else ctxLines)
                    ),
                    AiClient.ChatMsg("user", "【当前这一轮的需求/消息】\n${nick}说：$userText")
                )

                // 调用 AI，每 10 个字符消耗 1 积分，至少 1
                val cost = maxOf(1, userText.length / 10)
                // The cost is one point per full 10 characters of the cleaned text, with a minimum
                // of 1: 25 characters cost 2 and 7 cost 1. It is worked out before the call but
                // charged only if the answer is non-blank.
                val newPts = pts - cost
                val answer = aiClient.chat(apiMessages)

                // AI 回复非空才扣积分
                if (answer.isNotBlank()) {
                    // The result is clamped at zero; for example, 1 point with a cost of 3 gives
                    // -2, which is stored as 0.
                    val finalPts = if (newPts <= 0) 0 else newPts
                    // Points are written before the reply is posted.
                    api.setAiPoints(nick, finalPts)
                    _uiState.value = _uiState.value.copy(myPoints = finalPts)

                    // Supabase 保存 AI 回复
                    api.sendMessage("AI助手:${answer}")
                }
            } else {
                // 积分耗尽，发系统消息
                api.sendMessage(
                    "系统：${nick} 的 AI 积分已用完，明天签到可再领 50 积分～"
                )
            }
        } catch (e: Exception) {
            // Any exception from the point reads, the AI call or the writes ends here as a toast.
            _uiState.value = _uiState.value.copy(
                toast = "AI 调用失败：${e.message}"
            )
        } finally {
            aiResponding = false
            _uiState.value = _uiState.value.copy(aiResponding = false)
        }
    }

    // ── 撤回消息（软删除） ──
    fun recallMessage(msg: ChatMessage) {
        viewModelScope.launch {
            // The local list changes only when the server reports success. The message keeps its
            // place and is just marked deleted.
            val ok = api.recallMessage(msg.id)
            if (ok) {
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages.map {
                        if (it.id == msg.id) it.copy(deleted = true) else it
                    },
                    toast = "已撤回"
                )
            }
        }
    }

    // ── 检测是否被 @ ──
    fun checkMention(msg: ChatMessage): Boolean {
        // Own messages never count, and with no nickname nothing does. The test is a
        // case-sensitive substring match on "@nick".
        val nick = _uiState.value.nickname
        if (nick.isBlank() || msg.nick == nick) return false
        return msg.text.contains("@$nick")
    }

    // ── AI 积分 ──
    /** 拉最新积分 + 今日签到状态到 UI */
    fun refreshAiPoints() {
        // The nickname is read from Prefs, not from the state.
        val nick = prefs.nickname
        if (nick.isBlank()) return
        viewModelScope.launch {
            try {
                val pts = api.getAiPoints(nick)
                // The date key is built in the device's local time zone as yyyy-MM-dd, the same
                // way doSignin builds it.
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                    .format(java.util.Date())
                val signed = api.hasSignedToday(nick, today)
                // On an error, the previous points and sign-in flag stay shown.
                _uiState.value = _uiState.value.copy(myPoints = pts, signedToday = signed)
            } catch (_: Exception) {
                // 静默，不打扰
            }
        }
    }

    // ── 每日签到（AI 积分 +50） ──
    fun doSignin() {
        val nick = prefs.nickname
        if (nick.isBlank()) return
        viewModelScope.launch {
            try {
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                    .format(java.util.Date())
                // A second sign-in on the same day returns here with a toast and adds nothing.
                val already = api.hasSignedToday(nick, today)
                if (already) {
                    _uiState.value = _uiState.value.copy(toast = "今天已经签过到了")
                    return@launch
                }
                api.signIn(nick, today)
                // The new total is the server's current points plus 50, read after the sign-in is
                // recorded; for example, 12 becomes 62.
                val newPts = api.getAiPoints(nick) + 50
                api.setAiPoints(nick, newPts)
                _uiState.value = _uiState.value.copy(
                    myPoints = newPts,
                    signedToday = true,
                    toast = "签到成功，+50 AI 积分"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    toast = "签到失败：${e.message}"
                )
            }
        }
    }

    // ── 设置引用 ──
    fun setReplyingTo(msg: ChatMessage?) {
        _uiState.value = _uiState.value.copy(replyingTo = msg)
    }

    // ── 昵称变更 ──
    fun setNickname(newNick: String) {
        // Prefs is written first because refreshAiPoints reads the nickname from Prefs.
        prefs.nickname = newNick
        _uiState.value = _uiState.value.copy(nickname = newNick)
        // 昵称变更后积分需重拉
        refreshAiPoints()
        // 重新标注已有消息的 isSelf
        _uiState.value = _uiState.value.let { s ->
            s.copy(messages = s.messages.map { it.copy(isSelf = it.nick == newNick) })
        }
    }

    fun clearToast() {
        _uiState.value = _uiState.value.copy(toast = null)
    }

    fun logout() {
        // Only nickname and loggedIn are reset; messages, points and the context history stay as
        // they were.
        prefs.clearUser()
        _uiState.value = _uiState.value.copy(
            nickname = "",
            loggedIn = false
        )
    }

    override fun onCleared() {
        // This stops the realtime subscription, while coroutines launched here end with
        // viewModelScope.
        realtime.stop()
        super.onCleared()
    }
}
