/*
 * Serializable user record; absent fields decode to id 0, empty email and status "active".
 */
package app.weldario.chat.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizedUser(val id: Long = 0, val email: String = "", val status: String = "active")
