/*
 * Draws the list entry at a given lazy-list index as an AiBubble styled by the theme's dark flag.
 */
package app.weldario.chat.ui.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.weldario.chat.ui.theme.EchoThemeColors

class AiChatItemContent(
    val items: List<Any?>,
    val theme: EchoThemeColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any element that is not an AiMessage throws ClassCastException.
        val message = items[index] as AiMessage
        AiBubble(message, theme.isDark)
    }
}
