/*
 * Keeps ready-made composable lambdas as vals of a single object, so each one is created once and
 * can be passed to any slot that takes composable content. It provides two emoji labels, a 16 dp
 * green image icon, and the content for a send button.
 */
package app.weldario.chat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 预定义的可复用 Composable 组件引用。
 */
object ChatScreenComposables {
    val robotText: @Composable () -> Unit = { Text("🤖", fontSize = 16.sp) }
    val clipboardText: @Composable () -> Unit = { Text("📋", fontSize = 15.sp) }
    val imageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Image, contentDescription = "图片", modifier = Modifier.size(16.dp), tint = Color(0xFF4ADE80))
    }
    /**
     * Declared with a RowScope receiver, so it can only fill a Row-based slot such as a button's
     * content. There the icon, a 4 dp spacer and the label sit side by side.
     */
    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("发送", fontSize = 13.sp)
    }
}
