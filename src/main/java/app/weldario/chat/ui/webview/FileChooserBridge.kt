/*
 * Connects the WebView's file requests to the system multi-file picker while this composable is
 * composed. The installed launcher keeps the waiting callback in a remembered one-slot array. The
 * picker result answers that callback and clears the slot, and an empty selection is passed as
 * null.
 */
package app.weldario.chat.ui.webview

import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * 把 WebView 的文件选择接到系统选择器：组合存续期间设置 EchoWebViewFactory.fileChooserLauncher，
 * 选中的 Uri（取消时为 null）交回等待中的 ValueCallback。
 */
@Composable
fun rememberFileChooserBridge() {
    val pending = remember { arrayOfNulls<ValueCallback<Array<Uri>>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pending[0]?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        pending[0] = null
    }
    DisposableEffect(launcher) {
        EchoWebViewFactory.fileChooserLauncher = { callback ->
            // A request still waiting is answered as cancelled before the new one starts.
            pending[0]?.onReceiveValue(null)
            pending[0] = callback
            launcher.launch("*/*")
        }
        // Clearing the launcher on dispose stops requests from reaching a launcher whose
        // composition is gone.
        onDispose { EchoWebViewFactory.fileChooserLauncher = null }
    }
}
