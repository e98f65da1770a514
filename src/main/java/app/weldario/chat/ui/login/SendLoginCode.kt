/*
 * Checks the entered email against existing accounts for the current mode, then generates a
 * six-digit code, emails it with a readable expiry time, and stores it in sentCode for
 * verifyLoginCode to compare. Results reach the UI only through the MutableState arguments, and
 * sending is cleared in finally once it has been set.
 */
package app.weldario.chat.ui.login

import androidx.compose.runtime.MutableState
import app.weldario.chat.data.EmailClient
import app.weldario.chat.data.SupabaseApi
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal suspend fun sendLoginCode(
    api: SupabaseApi,
    emailClient: EmailClient,
    error: MutableState<String?>,
    info: MutableState<String?>,
    email: MutableState<String>,
    sending: MutableState<Boolean>,
    mode: MutableState<String>,
    sentCode: MutableState<String>
) {
    error.value = null; info.value = null
    val addr = email.value.trim()
    // An address that is blank after trimming also fails here, since it has no @.
    if (!addr.contains("@")) { error.value = "请输入有效邮箱"; return }
    sending.value = true
    try {
        // Any mode value other than "register" takes the login branch.
        val register = mode.value == "register"
        val user = api.findAuthorizedUser(addr)
        if (register) {
            if (user != null) { error.value = "该邮箱已注册，请登录"; return }
        } else {
            if (user == null) { error.value = "该邮箱未注册，请先注册"; return }
            if (user.status == "banned") { error.value = "该账号已被封禁"; return }
        }
        // 6 位数字验证码，15 分钟内有效
        val code = (100_000 + SecureRandom().nextInt(900_000)).toString()
        val exp = Calendar.getInstance().apply { add(Calendar.MINUTE, 15) }
        // The expiry only appears in the email text; for example, a send at 9:50 shows 10:05.
        val expText = SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(exp.time)
        val ok = emailClient.sendCode(addr, code, expText)
        if (ok) {
            // The code is stored only after a successful send, so a failed send leaves the
            // previous sentCode in place.
            sentCode.value = code
            info.value = "验证码已发送到 $addr（15 分钟内有效）"
        } else {
            error.value = "验证码发送失败，请稍后重试"
        }
    } catch (e: Exception) {
        error.value = "验证码发送失败，请稍后重试"
    } finally { sending.value = false }
}
