/*
 * Keeps one long-lived WebView, built lazily from the application context, that the UI attaches
 * through webView and that survives recomposition. Page loads go through loadUrl, which runs on
 * the main thread and ignores a URL equal to the last one loaded. onPageFinished drops to false
 * when a new URL starts and rises to true when the client reports the page finished. A
 * default-network callback feeds isConnected and reloads the page once a network returns, but only
 * after some URL has been loaded. Page scripts send events through the JavaScript bridge into
 * jsEvents, while location updates go back to the page through controller.
 */
package com.tortafen.golfcar.presentation.component

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.AndroidViewModel
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.data.PositionInfo
import com.tortafen.golfcar.jsInterface.JsEvent
import com.tortafen.golfcar.jsInterface.JsInterface
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class WebViewViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first loadUrl, which keeps onAvailable from reloading a WebView that has
     * never loaded anything.
     */
    private var lastLoadedUrl: String? = null

    /**
     * Reading controller also forces the lazy WebView to be built.
     */
    val controller by lazy { WebViewJsController(_webView) }
    private val _onPageFinished = MutableStateFlow(false)

    /**
     * Starts false until the callback reports a network; registering a default-network callback
     * delivers onAvailable right away when a network already exists.
     */
    private val _isConnected = MutableStateFlow(false)
    private val connectivityManager =
        application.applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _isConnected.value = true
            if (lastLoadedUrl != null) {
                reload()
            }
        }

        override fun onLost(network: Network) {
            _isConnected.value = false
        }
    }

    /**
     * Must stay below networkCallback, because Kotlin runs property initializers and init blocks
     * in declaration order; placed earlier it would register a null callback.
     */
    init {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * One replayed event plus one buffer slot, dropping the oldest when full, so a collector that
     * subscribes late receives only the most recent event.
     */
    private val _jsEvents = MutableSharedFlow<JsEvent>(1, 1, BufferOverflow.DROP_OLDEST)
    val jsEvents = _jsEvents.asSharedFlow()
    /**
     * tryEmit is used because it does not suspend, and bridge calls arrive on a WebView thread
     * rather than in a coroutine.
     */
    private val jsInterface = JsInterface { event ->
        if (_jsEvents.tryEmit(event)) {
            debugLog(
                TAG,
                "Emitted JS event: $event"
            )
        } else {
            debugLog(
                TAG,
                "Failed to emit JS event: $event"
            )
        }
    }

    /**
     * Built from the application context, not an activity, so holding it in the ViewModel does not
     * keep an activity alive.
     */
    private val _webView: WebView by lazy {
        WebView(application.applicationContext)
            .also {
                debugLog(TAG, "Creating WebView instance")
                it.clipToOutline = true
                it.settings.javaScriptEnabled = true
                // 允許縮放
                it.settings.setSupportZoom(true)
                it.settings.builtInZoomControls = true
                it.settings.displayZoomControls = false
                // 配合 html 處理寬度，否則手機會是寬頁縮放至手機寬
                it.settings.useWideViewPort = true
                it.settings.loadWithOverviewMode = true
                it.settings.domStorageEnabled = true
                // Page scripts reach jsInterface through a global object named AndroidJsBridge.
                it.addJavascriptInterface(jsInterface, "AndroidJsBridge")
                // 允許開啟本地檔案
                it.settings.allowFileAccess = true
                // File URLs may load, but their scripts cannot read other files or content from
                // other origins.
                it.settings.allowFileAccessFromFileURLs = false
                it.settings.allowUniversalAccessFromFileURLs = false

                it.webChromeClient = WebChromeClient()

                it.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        debugLog(TAG, "onPageFinished: $url")
                        // Reload never resets this to false, so after a reload it stays true
                        // throughout the reload.
                        _onPageFinished.update { true }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only main-frame failures are logged, so a failed image or script does
                        // not count as a page error; a null error logs code -1 and "Unknown
                        // error".
                        if (request?.isForMainFrame == true) {
                            handleError(
                                view,
                                error?.errorCode ?: -1,
                                error?.description?.toString() ?: "Unknown error",
                                request.url.toString()
                            )
                        }
                        super.onReceivedError(view, request, error)
                    }

                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        if (request?.isForMainFrame == true) {
                            val status = errorResponse?.statusCode ?: 0
                            debugLog("WebView", "HTTP error $status for ${request.url}")
                        }
                        super.onReceivedHttpError(view, request, errorResponse)
                    }
                }

                it.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
    }
    val webView: WebView
        get() = _webView

    val onPageFinished: StateFlow<Boolean>
        get() = _onPageFinished

    val isConnected: StateFlow<Boolean>
        get() = _isConnected

    fun loadUrl(url: String) {
        // WebView calls must run on the main thread, so posting lets callers use this from any
        // thread.
        Handler(Looper.getMainLooper()).post {
            debugLog(TAG, "loadUrl: $url")
            // Calling loadUrl twice with the same URL loads it only once; reload is the way to
            // refresh the same page.
            if (url != lastLoadedUrl) {
                debugLog(TAG, "URL changed from $lastLoadedUrl to $url, loading new URL")
                lastLoadedUrl = url
                debugLog(TAG, "Loading new URL: $url")
                // Reset first so observers wait for this page's finish rather than seeing the
                // previous page's true.
                _onPageFinished.update { false }
                _webView.loadUrl(url)
            }
        }
    }

    fun reload() {
        Handler(Looper.getMainLooper()).post {
            debugLog(TAG, "reload")
            _webView.reload()
        }
    }

    fun forceRefreshLayout() {
        Handler(Looper.getMainLooper()).post {
            try {
                debugLog(
                    TAG,
                    "Force refresh layout"
                )
                // Three passes at i * 50 ms, that is 0, 50 and 100 ms, repeat the layout request
                // in case a single pass runs before the view has its final size.
                for (i in 0..2) {
                    _webView.postDelayed({
                        _webView.requestLayout()
                        _webView.invalidate()
                    }, (i * 50).toLong())
                }
            } catch (e: Exception) {
                debugLog(
                    TAG,
                    "Error force refreshing layout: ${e.message}"
                )
            }
        }
    }

    fun updateLocation(position: PositionInfo) {
        controller.jsUpdateLocation(position)
    }

    override fun onCleared() {
        debugLog(TAG, "WebViewViewModel onCleared, destroying WebView")
        super.onCleared()
        // Unregistering stops later network changes from posting reloads.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        // Detaches the view from any parent before destroy, on the main thread where WebView calls
        // belong.
        Handler(Looper.getMainLooper()).post {
            (webView.parent as? ViewGroup)?.let {
                it.removeView(webView)
            }
            webView.destroy()
        }
    }
}

internal const val TAG = "WebViewViewModel"

/**
 * Logs only; with a null WebResourceError the message reads "(code=-1): Unknown error".
 */
internal fun handleError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
    val msg = "Error loading $failingUrl (code=$errorCode): $description"
    debugLog("WebView", msg)
}
