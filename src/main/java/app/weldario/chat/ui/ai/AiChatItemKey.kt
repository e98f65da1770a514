/*
 * Gives the lazy-list key for an index by applying key to the index and its item.
 */
package app.weldario.chat.ui.ai

class AiChatItemKey(
    val key: (index: Int, item: Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
