/*
 * Serializable string key-value pair; either field missing from input decodes as empty.
 */
package app.weldario.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val key: String = "",
    val value: String = ""
)
