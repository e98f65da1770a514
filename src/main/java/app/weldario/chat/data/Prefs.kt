/*
 * Keeps the signed-in user and the UI settings in one private SharedPreferences file. Each
 * property reads its key with a fallback default and writes through apply, which updates memory at
 * once and saves to disk in the background.
 */
package app.weldario.chat.data

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("echo_weldario", Context.MODE_PRIVATE)

    /**
     * An unset key gives an empty string, so an empty value also means no nickname.
     */
    var nickname: String
        get() = sp.getString("nickname", "") ?: ""
        set(value) = sp.edit().putString("nickname", value).apply()

    var loggedInEmail: String
        get() = sp.getString("email", "") ?: ""
        set(value) = sp.edit().putString("email", value).apply()

    var themeName: String
        get() = sp.getString("theme", "default") ?: "default"
        set(value) = sp.edit().putString("theme", value).apply()

    var minimalMode: Boolean
        get() = sp.getBoolean("minimal", false)
        set(value) = sp.edit().putBoolean("minimal", value).apply()

    /** Mention notification behavior, "dialog" by default */
    var mentionNotify: String
        get() = sp.getString("mention_notify", "dialog") ?: "dialog"
        set(value) = sp.edit().putString("mention_notify", value).apply()

    /** AI chat history */
    var aiChatHistory: String
        get() = sp.getString("ai_history", "") ?: ""
        set(value) = sp.edit().putString("ai_history", value).apply()

    /**
     * Only the nickname and email are removed. The theme, minimal mode, mention setting and AI
     * history stay for whoever signs in next.
     */
    fun clearUser() {
        sp.edit().remove("nickname").remove("email").apply()
    }
}
