/*
 * Builds the WebView for the chat screen: it serves bundled assets through a WebViewAssetLoader
 * and injects a layout-adapting script into each page once it finishes loading. create attaches a
 * WebViewClient that feeds resource requests to the loader, keeps asset-origin navigations in the
 * view, rewrites the home host to local asset paths and sends every other link to an outside app.
 * Its WebChromeClient grants permissions only to the asset origin, hands file picking to the
 * shared fileChooserLauncher and builds a separate WebView for popup windows. fileChooserLauncher
 * is state on the object, shared by every WebView made here. eval queues later scripts on a view's
 * message queue.
 */
package app.weldario.chat.ui.webview

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * 创建聊天页用的 WebView：本地资产通过 WebViewAssetLoader 提供，
 * 页面加载完成后注入移动端适配脚本（CSS / viewport / 视口高度修正 / 自动滚底 / 键盘保持可见）。
 */
object EchoWebViewFactory {

    /**
     * The loader's "/assets/" handler maps the rest of the path to the app's assets, so this
     * prefix points at the assets/www folder; the permission check compares a request's scheme and
     * host with this origin, and rewritten home-host links are appended to it.
     */
    const val BASE_URL = "https://appassets.androidplatform.net/assets/www/"

    /**
     * Read each time a page opens a file picker, so it can be swapped at any time; the WebView
     * passes its own callback, and the chosen URIs or null go back through it.
     */
    var fileChooserLauncher: ((ValueCallback<Array<Uri>>?) -> Unit)? = null

    /**
     * Each call builds a fresh WebView with its own asset loader; onPageLoaded runs after every
     * finished load, including the rewritten local loads, not just the first page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context, onPageLoaded: (WebView) -> Unit = {}): WebView {
        // The loader only answers requests on its default asset domain whose path starts with
        // "/assets/"; for anything else it returns null.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()

        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Lets audio and video in the chat page start without a prior tap.
            settings.mediaPlaybackRequiresUserGesture = false
            // File URLs are switched off while content URIs stay loadable.
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            // An https page is not allowed to load http subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // safeBrowsingEnabled only exists from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = false
            }
            // Zoom off and textZoom pinned at 100 keep the system font size from scaling page
            // text, which the injected CSS sets in fixed pixels.
            settings.setSupportZoom(false)
            settings.textZoom = 100
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

            // A wide viewport makes the page's viewport meta tag take effect; the script adds
            // width=device-width, and if the page still lays out wider than the screen plus 50px
            // it clamps the body to the screen width.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = false   // 不缩放到整页全景

            setBackgroundColor(0xFF050010.toInt())

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // Non-asset URLs get null here, so the WebView loads them from the network as
                    // usual.
                    return assetLoader.shouldInterceptRequest(request.url)
                }

                // Returning false lets this view load the URL itself; returning true means this
                // method already dealt with it.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (url.startsWith("https://appassets.androidplatform.net/")) return false
                    // A home-host link is turned into a local asset load: the host plus
                    // "/index.html" becomes BASE_URL + "index.html". trimStart stops a double
                    // slash after the "www/" ending.
                    if (url.startsWith("https://chat-home.example")) {
                        val local = BASE_URL +
                            url.removePrefix("https://chat-home.example").trimStart('/')
                        view.loadUrl(local)
                        return true
                    }
                    // File URLs are left for the WebView to load.
                    if (url.startsWith("file:///")) return false
                    // Any other URL is offered to an outside app through ACTION_VIEW; if no app
                    // can take it the exception is ignored, and the navigation is still cancelled,
                    // so the link does nothing.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: ActivityNotFoundException) {}
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // The adaptation script runs on every finished page, so each navigation gets
                    // its own style and meta tags, timers and observers.
                    super.onPageFinished(view, url)
                    // 页面加载完成后注入移动端适配（核心：视口 / 视口高度修正 / 触摸 / 渐进增强）
                    view?.evaluateJavascript(MOBILE_ADAPT, null)
                    // evaluateJavascript is only queued and its result not awaited, so
                    // onPageLoaded may run before the adaptation has taken effect.
                    view?.let { onPageLoaded(it) }
                }
            }

            webChromeClient = object : WebChromeClient() {
                // Every requested resource is granted when the requesting origin's scheme and host
                // match BASE_URL (the port is not compared); requests from any other origin are
                // denied.
                override fun onPermissionRequest(request: PermissionRequest) {
                    val origin = request.origin
                    val appOrigin = Uri.parse(BASE_URL)
                    if (origin.scheme == appOrigin.scheme && origin.host == appOrigin.host) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }

                // 文件选择交给外部设置的 fileChooserLauncher 处理
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Returning true tells the WebView that the chooser is handled here, so the
                    // WebView waits for filePathCallback to be called.
                    fileChooserLauncher?.invoke(filePathCallback)
                    return true
                }

                // A popup gets its own WebView, which handles links differently from the main one.
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // If the message does not carry a WebViewTransport, returning false refuses
                    // the new window.
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    // 新窗口：站内链接在其中加载，其余交给外部应用打开
                    val tmp = WebView(view.context).apply {
                        // The popup view has JavaScript but no asset loader, and it reloads
                        // home-host and asset-origin links as they stand, without the rewrite to
                        // BASE_URL.
                        settings.javaScriptEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                                val url = request.url.toString()
                                if (url.startsWith("https://chat-home.example") ||
                                    url.startsWith("https://appassets.androidplatform.net/")) { v.loadUrl(url); return true }
                                // Unlike the main client, every exception from launching the
                                // outside app is swallowed here, not only
                                // ActivityNotFoundException.
                                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                                return true
                            }
                        }
                    }
                    // The popup WebView is handed over through the transport only; nothing here
                    // adds it to a layout.
                    transport.webView = tmp
                    return true
                }

                // Returning true marks each console message as handled, so page console output
                // never reaches the default logging.
                override fun onConsoleMessage(cm: ConsoleMessage): Boolean = true
            }
        }
    }

    // ===== 移动端适配脚本（CSS / viewport / 视口高度修正 / 自动滚底） =====
    private const val MOBILE_ADAPT = """
        (function(){
          var css = `
            html,body{max-width:100vw;overflow-x:hidden}
            html{height:100vh !important;min-height:100vh !important}
            body{height:100vh !important;min-height:100vh !important;overflow:hidden !important;display:flex !important;flex-direction:column !important}
            #chat{flex:1 1 auto !important;min-height:0 !important;height:auto !important}
            header{padding:10px 12px !important;flex-wrap:wrap;gap:6px}
            header h1{font-size:17px !important}
            .online,.nick-badge{font-size:10px !important}
            .input-bar{padding:8px 10px !important;gap:6px}
            #msgInput{min-height:38px !important;font-size:15px !important}
            #sendBtn{height:38px !important;padding:0 16px !important;font-size:14px !important}
            .msg .bubble{max-width:82vw !important;word-break:break-word;overflow-wrap:anywhere}
            .code-block{max-width:82vw !important;overflow-x:auto !important;-webkit-overflow-scrolling:touch}
            .code-body{max-height:40vh !important;overflow:auto !important;-webkit-overflow-scrolling:touch;white-space:pre !important;font-size:12px !important}
            .music-card{max-width:82vw !important}
            .music-item{flex-wrap:wrap !important}
            .music-audio{width:100% !important;margin-top:6px}
            .ctx-menu{max-width:70vw}
            .skin-modal{max-width:92vw !important;max-height:85vh !important}
            .skin-editor-wrap{flex-direction:column !important}
            .usage-popup-box{width:88vw !important;max-height:70vh;overflow:auto}
            .modal{max-width:92vw !important;max-height:88vh !important;overflow-y:auto !important;-webkit-overflow-scrolling:touch}
            .at-list{max-height:30vh !important;overflow-y:auto !important;-webkit-overflow-scrolling:touch}
            .pinned-banner{font-size:12px !important;padding:6px 12px !important}
            .empty-state i{font-size:44px !important}
          `;
          var s = document.createElement('style');
          s.textContent = css;
          document.head.appendChild(s);

          // 触摸优化：250ms 点击延迟与双击缩放关闭
          var meta = document.createElement('meta');
          meta.name = 'viewport';
          meta.content = 'width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover';
          document.head.appendChild(meta);

          // 视口宽度修正（不 reload，避免无限重载白屏）：若页面按宽视口渲染，只把 body 限定到屏宽且靠左（margin:0）。
          // 注意：绝不能设置 html 的 width（会破坏 body 100vh 高度链导致挤压+消失），也不能 margin:auto 居中（点击错位）
          try {
            var sw = window.screen.width || 390;
            if (window.innerWidth > sw + 50) {
              var st = document.createElement('style');
              st.textContent = 'body{width:' + sw + 'px !important;max-width:' + sw + 'px !important;margin:0 !important}';
              document.head.appendChild(st);
            }
          } catch(e){}

          // 禁止双击缩放
          document.addEventListener('dblclick', function(e){ e.preventDefault(); }, {passive:false});
          document.addEventListener('touchmove', function(e){ if (e.scale > 1) e.preventDefault(); }, {passive:false});

          // 强制 WebView 内容区域撑满（用真实像素直接控制 #chat 高度，绕过 Android WebView 上 flex:1 失效的 bug）
          function fixLayout(){
            try {
              var ih = window.innerHeight || document.documentElement.clientHeight || document.body.clientHeight;
              if (ih < 200) ih = 800; // 兜底：异常小高度时用默认值
              document.documentElement.style.height = ih + 'px';
              document.body.style.height = ih + 'px';
              document.body.style.minHeight = ih + 'px';
              document.body.style.overflow = 'hidden';
              // 用 offsetHeight 精确计算 #chat 应占的像素高度（header + input 高度减掉），直接赋值
              var chat = document.getElementById('chat');
              if (chat) {
                var hdr = document.querySelector('header');
                var ibar = document.querySelector('.input-bar');
                var hH = hdr ? hdr.offsetHeight : 0;
                var iH = ibar ? ibar.offsetHeight : 0;
                var chatH = Math.max(100, ih - hH - iH);
                chat.style.height = chatH + 'px';
                chat.style.minHeight = chatH + 'px';
                chat.style.maxHeight = chatH + 'px';
                chat.style.flex = '0 0 auto';
                chat.style.overflowY = 'auto';
              }
              var hdr2 = document.querySelector('header');
              if (hdr2) hdr2.style.paddingTop = '10px';
            } catch(e){}
          }
          fixLayout();
          window.addEventListener('resize', fixLayout);
          setInterval(fixLayout, 1500); // 消息加载/布局变化后周期性强制恢复

          // 键盘弹出时保持输入栏可见
          function keepInputVisible(){
            var inp = document.getElementById('msgInput');
            if (!inp) return;
            var rect = inp.getBoundingClientRect();
            var vh = window.innerHeight || document.documentElement.clientHeight;
            if (rect.bottom > vh - 8) {
              window.scrollTo(0, document.body.scrollHeight);
            }
          }
          document.addEventListener('focusin', function(e){ setTimeout(keepInputVisible, 300); }, true);

          // ===== 移动端强化：隐藏桌面次要元素 =====
          ['a[href*="fake-error"]','a[href*="atabook"]','a[href*="task.html"]',
           '#giteeLoginBtn','#qqLoginBtn','header div[title*="总访问量"]',
           'header .online:has(#msgCount)'].forEach(function(sel){
            try { document.querySelectorAll(sel).forEach(function(el){ el.style.display='none'; }); } catch(e){}
          });
          var hdr = document.querySelector('header');
          if (hdr) {
            hdr.style.flexDirection = 'column';
            hdr.style.alignItems = 'stretch';
            hdr.style.padding = '8px 10px';
            hdr.style.gap = '4px';
            var rows = hdr.children;
            if (rows.length >= 2) {
              rows[0].style.width = '100%';
              rows[1].style.flexWrap = 'wrap';
              rows[1].style.justifyContent = 'flex-start';
              rows[1].style.gap = '5px';
            }
          }

          // ===== 自动滚动到底部 =====
          function scrollToBottom(){
            var c = document.getElementById('chat');
            if (c) c.scrollTop = c.scrollHeight;
            window.scrollTo(0, document.body.scrollHeight);
          }
          setTimeout(scrollToBottom, 150);
          setTimeout(scrollToBottom, 800);
          // 新消息/内容变化时保持底部
          var _smooth = document.getElementById('chat');
          if (_smooth && window.MutationObserver) {
            var mo = new MutationObserver(function(){ scrollToBottom(); });
            mo.observe(_smooth, { childList: true, subtree: true });
          }
        })();
    """

    /** 在 WebView 中执行 JS（确保主线程） */
    fun eval(webView: WebView?, script: String) {
        // post puts the call on the view's message queue, so eval can be called from any thread; a
        // null view makes it a no-op, and the script's return value is dropped.
        webView?.post { webView.evaluateJavascript(script, null) }
    }
}
