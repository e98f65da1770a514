/*
 * Compares the typed code with the one sendLoginCode stored. In register mode it then creates the
 * account, and it passes the trimmed address to onLoginSuccess.
 */
package app.weldario.chat.ui.login

import androidx.compose.runtime.MutableState
import app.weldario.chat.data.SupabaseApi

internal suspend fun verifyLoginCode(
    api: SupabaseApi,
    onLoginSuccess: (email: String) -> Unit,
    error: MutableState<String?>,
    code: MutableState<String>,
    sentCode: MutableState<String>,
    verifying: MutableState<Boolean>,
    email: MutableState<String>,
    mode: MutableState<String>
) {
    error.value = null
    // Codes shorter than six characters stop here; longer input fails the equality check below.
    if (code.value.length < 6) { error.value = "请输入 6 位验证码"; return }
    if (code.value != sentCode.value) { error.value = "验证码错误"; return }
    verifying.value = true
    try {
        val addr = email.value.trim()
        if (mode.value == "register") {
            val ok = api.createAuthorizedUser(addr)
            // Returning here skips onLoginSuccess, but finally still clears verifying.
            if (!ok) { error.value = "注册失败（可能已满员 30 人）"; return }
        }
        onLoginSuccess(addr)
    } finally { verifying.value = false }
}
