/*
 * Serializable nick-and-points pair; absent fields decode to an empty nick and zero points.
 */
package app.weldario.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class AiPoints(
    val nick: String = "",
    val points: Int = 0
)
