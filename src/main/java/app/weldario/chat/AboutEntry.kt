package app.weldario.chat

/** 关于页面中的一个入口：图标、标题、描述和链接。 */
data class AboutEntry(
    val icon: String,
    val title: String,
    val desc: String,
    val url: String,
)
