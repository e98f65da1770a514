/*
 * Checks that echoThemeByName maps five names to themes with that name and darkness, and that
 * empty, unknown or differently cased names return the ThemeDefault instance itself.
 */
package app.weldario.chat.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ThemeTest {
    @Test fun echoThemeByName_givesEachNamedTheme_elseDefault() {
        mapOf("default" to true, "light" to false, "aurora" to true, "sunset" to true, "minimal" to true)
            .forEach { (name, dark) ->
                val t = echoThemeByName(name)
                assertEquals(name, t.name)
                assertEquals(name, dark, t.isDark)
            }
        listOf("", "Light", "ocean").forEach { assertSame(ThemeDefault, echoThemeByName(it)) }
    }
}
