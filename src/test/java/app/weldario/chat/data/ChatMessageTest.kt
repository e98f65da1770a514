/*
 * Checks that parse splits at whichever colon, ASCII or full-width, comes first. A leading colon,
 * or no colon at all, gives the default sender and the whole text.
 */
package app.weldario.chat.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatMessageTest {
    @Test fun parseSplitsAtEarlierColon_notAtIndexZero() {
        assertEquals("小明" to "大家好", ChatMessage.parse("小明：大家好"))
        assertEquals("a" to "b：c", ChatMessage.parse("a:b：c"))
        assertEquals("a" to "b:c", ChatMessage.parse("a：b:c"))
        assertEquals("匿名" to "：hi", ChatMessage.parse("：hi"))
        assertEquals("匿名" to ":hi", ChatMessage.parse(":hi"))
        assertEquals("匿名" to "no colon", ChatMessage.parse("no colon"))
    }
}
