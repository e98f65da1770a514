package app.weldario.chat.ui.ai

class AiChatItemType(
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws for an index outside the list.
     */
    override fun invoke(index: Int): Any? {
        // Every item shares the default (null) content type
        items[index]
        return null
    }
}
