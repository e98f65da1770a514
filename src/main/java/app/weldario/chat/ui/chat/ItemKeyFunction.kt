package app.weldario.chat.ui.chat

/**
 * LazyColumn itemKey 显式类。
 * 捕获 [key] 函数和 [items] 列表，按下标取对应元素的 key。
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items; key receives the element, never the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
