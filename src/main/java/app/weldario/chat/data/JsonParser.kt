/*
 * Turns JSON text into kotlinx.serialization objects and reads typed fields from them, giving an
 * empty or default result instead of throwing. parseArray and fromJson produce the objects, and
 * str, long and bool then read single values out of them.
 */
package app.weldario.chat.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lenient helpers around kotlinx.serialization JSON elements; every read falls back to a default.
 */
object JsonParser {
    private val json = Json { ignoreUnknownKeys = true }

    fun parseArray(text: String): List<JsonObject> {
        return try {
            val element = json.parseToJsonElement(text)
            if (element is JsonArray) {
                // If any array item is not an object, the cast throws and the whole call returns
                // an empty list. For example, [{"a":1},2] gives no items, not one.
                element.map { it as JsonObject }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun str(obj: JsonObject, key: String, default: String = ""): String {
        return try {
            // A nested object or array, or a JSON null, gives the default.
            obj[key]?.jsonPrimitive?.contentOrNull ?: default
        } catch (e: Exception) {
            default
        }
    }

    fun long(obj: JsonObject, key: String, default: Long = 0L): Long {
        return try {
            // A quoted number is parsed too, so "42" and 42 both give 42. "4.2" gives the default,
            // and so does null, since its content "null" is not a number.
            obj[key]?.jsonPrimitive?.content?.toLongOrNull() ?: default
        } catch (e: Exception) {
            default
        }
    }

    fun bool(obj: JsonObject, key: String, default: Boolean = false): Boolean {
        return try {
            // Only the exact lowercase texts true and false count, so "TRUE" or 1 gives the
            // default.
            obj[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: default
        } catch (e: Exception) {
            default
        }
    }

    fun fromJson(text: String): JsonObject? {
        return try {
            // jsonObject throws when the root is not an object, so text such as "[1]" gives null,
            // just like malformed text.
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            null
        }
    }
}
