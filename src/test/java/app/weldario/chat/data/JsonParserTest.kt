/*
 * Checks JsonParser's strictness. parseArray must give an empty list unless the input is an array
 * made only of objects. long reads integers even when quoted but falls back to the default for a
 * decimal. bool must give false for the strings and the number it is given here.
 */
package app.weldario.chat.data

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonParserTest {
    @Test fun parseArrayIsAllOrNothing() {
        assertEquals(2, JsonParser.parseArray("""[{"a":1},{}]""").size)
        assertEquals(emptyList<Any>(), JsonParser.parseArray("""[{"a":1},2]"""))
        assertEquals(emptyList<Any>(), JsonParser.parseArray("""{"a":1}"""))
        assertEquals(emptyList<Any>(), JsonParser.parseArray("not json"))
    }

    @Test fun quotedNumbers_strictBooleans() {
        val o = JsonParser.fromJson("""{"q":"42","n":7,"d":"1.5","t":true,"f":"false","T":"True","one":1}""")!!
        assertEquals(listOf(42L, 7L, -1L), listOf("q", "n", "d").map { JsonParser.long(o, it, -1) })
        assertEquals(true, JsonParser.bool(o, "t"))
        assertEquals(false, JsonParser.bool(o, "f", true))
        assertEquals(false, JsonParser.bool(o, "T"))
        assertEquals(false, JsonParser.bool(o, "one"))
    }
}
