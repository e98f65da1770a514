package app.weldario.chat.data

/**
 * AI 助手配置：智谱 GLM 接口、模型顺序、系统提示词与群聊召唤词。
 */
object AiConfig {
    /** Chat-completions endpoint; the JVM property ai.url, when set, replaces it. */
    val API_URL: String
        get() = System.getProperty("ai.url") ?: "https://open.bigmodel.cn/api/paas/v4/chat/completions"

    const val API_KEY = "YOUR_GLM_API_KEY"

    /** 默认模型在前，失败时依次切换 */
    val MODELS = listOf("glm-4-flash", "glm-4.7-flash")

    /** 群聊中 @ 后召唤 AI 的名字（小写） */
    val AI_MENTIONS = listOf("ai", "ai助手")

    const val SYSTEM_PROMPT =
        "你是「回声洞」群聊里的 AI 助手。请用简体中文回答，语气友好、简洁；" +
            "需要代码时用 Markdown 代码块给出；不知道的事情直接说明，不要编造。"
}
