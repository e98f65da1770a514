package app.weldario.chat.ui.chat

/**
 * LazyColumn contentType 显式类。
 * 捕获 [contentType] 函数和 [items] 列表，按下标取对应元素的 contentType。
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the element on each call; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
