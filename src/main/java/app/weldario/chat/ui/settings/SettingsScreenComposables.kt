/*
 * Holds the settings screen's fixed button and placeholder content as reusable composable lambdas,
 * each with a hard-coded label and font size. The ones typed with a RowScope receiver fit a
 * Material3 button's content slot. Because they are vals, one lambda instance is shared by every
 * call site.
 */
package app.weldario.chat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object SettingsScreenComposables {

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, so this can
     * be passed straight as a button's content.
     */
    internal val loginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "登录 / 注册",
            fontSize = 12.sp
        )
    }

    /**
     * The icon and the text share one red tint, so they read as a single action.
     * contentDescription is null because the text beside the icon already labels it, and the 4.dp
     * spacer keeps the two apart inside the row.
     */
    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Logout,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color(0xFFF87171)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "退出",
            color = Color(0xFFF87171),
            fontSize = 12.sp
        )
    }

    /**
     * Has no RowScope receiver because a text field's placeholder slot takes a plain composable
     * lambda. It uses 13.sp, not the 12.sp of the button labels.
     */
    internal val nicknamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "输入新昵称",
            fontSize = 13.sp
        )
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            fontSize = 12.sp
        )
    }

    /**
     * This label and the one below use 13.sp, one step larger than the other button labels.
     */
    internal val siteSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "打开原站设置 / 皮肤 / 公告",
            fontSize = 13.sp
        )
    }

    internal val siteLoginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "打开邮箱验证码登录（原站）",
            fontSize = 13.sp
        )
    }
}
