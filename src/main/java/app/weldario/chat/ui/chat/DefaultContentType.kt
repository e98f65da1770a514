/*
 * Supplies a contentType function that ignores its item and returns null.
 */
package app.weldario.chat.ui.chat

/** contentType 默认实现（始终返回 null）。 */
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
