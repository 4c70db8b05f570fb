/*
 * Shows a row where a Compose content pane and a JavaScript-enabled WebView split the width
 * evenly, until a double-tap on the page makes the WebView fill the row. ZoomableWebView keeps one
 * WebView per composable instance. It loads the url only when the url changes, reloads when
 * networkAvailable reports a connection, and tears the view down on dispose. After each finished
 * page load, the view is passed up through onWebViewReady. NewInstanceWebViewRow then wraps it in
 * a new WebViewJsController, hands that to onControllerReady and sends positionInfo through it, so
 * positions reach the page only after a first load has produced a controller.
 */
package com.tortafen.golfcar.presentation.component

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.data.PositionInfo

@Composable
fun NewInstanceWebViewRow(
    modifier: Modifier,
    url: String,
    positionInfo: PositionInfo?,
    isNeedUpdatePosition: Boolean = true,
    isDoubleTapEnabled: Boolean = true,
    onControllerReady: (WebViewJsController) -> Unit = {},
    content: @Composable () -> Unit = {}
) {
    // rememberSaveable keeps the expanded flag across configuration changes, while the view
    // reference and controller below use plain remember and start over as null.
    var isExpanded = rememberSaveable { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val webViewController = remember { mutableStateOf<WebViewJsController?>(null) }

    DebugHelper.debugLog("WebView", "NewInstanceWebViewRow")

    // Keyed on the controller object, and every onPageFinished assigns a new one, so
    // onControllerReady can fire again after each page load.
    LaunchedEffect(webViewController.value) {
        webViewController.value?.let { onControllerReady(it) }
    }

    // Runs only when positionInfo changes, so a position that arrives before the controller exists
    // is not sent until the next change.
    LaunchedEffect(positionInfo) {
        if (positionInfo != null && webViewController.value != null && isNeedUpdatePosition) {
            webViewController.value?.jsUpdateLocation(positionInfo)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // While expanded, content leaves composition, so any state it remembers is discarded and
        // rebuilt when the row collapses.
        if (!isExpanded.value) {
            Box(
                modifier = Modifier
                    .weight(0.5f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }

        // A weight of 1f lets the WebView take the whole row when alone, and 0.5f pairs with the
        // content Box for an even split.
        ZoomableWebView(
            modifier = Modifier
                .weight(if (isExpanded.value) 1f else 0.5f)
                .fillMaxHeight(),
            url = url,
            onWebViewReady = { view ->
                webViewRef.value = view
                webViewController.value = WebViewJsController(view)
            },
            onDoubleTap = {
                if (isDoubleTapEnabled) {
                    isExpanded.value = !isExpanded.value
                }
            }
        )
    }
}

@Composable
fun ZoomableWebView(
    modifier: Modifier = Modifier,
    url: String,
    onWebViewReady: (WebView) -> Unit = {},
    onDoubleTap: () -> Unit
) {
    val context = LocalContext.current
    // Starts false, so nothing is reloaded until the connectivity callback reports a network.
    val isConnected by networkAvailable(context)
    // Tracks what this view already loaded, so recomposing with the same url does not reload the
    // page.
    val lastLoadedUrl = remember { mutableStateOf<String?>(null) }

    // No keys: one WebView lives as long as this composable instance, and it is reused by the
    // AndroidView factory below.
    val view = remember {
        WebView(context).apply {
            clipToOutline = true
            settings.javaScriptEnabled = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This client is built once, so it always calls the onWebViewReady from the
                    // first composition, even if a later one passes a different lambda.
                    onWebViewReady(this@apply)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Only main-frame failures go to handleError, with -1 and "Unknown error" when
                    // the error object is null; failed subresources are ignored.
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
                    // HTTP errors are only logged, with status 0 when no response object is given.
                    if (request?.isForMainFrame == true) {
                        DebugHelper.debugLog(
                            "WebView",
                            "HTTP error ${errorResponse?.statusCode ?: 0} for ${request.url}"
                        )
                    }
                    super.onReceivedHttpError(view, request, errorResponse)
                }
            }

            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    // init for loading new url
    LaunchedEffect(url) {
        if (url != lastLoadedUrl.value) {
            DebugHelper.debugLog("WEBVIEW", "loadUrlIfNeeded: loading $url")
            view.loadUrl(url)
            lastLoadedUrl.value = url
        } else {
            DebugHelper.debugLog("WEBVIEW", "loadUrlIfNeeded: skip same url $url")
        }
    }

    LaunchedEffect(isConnected) {
        // Because the flag starts false, a device that is already online flips it to true just
        // after registration, which also reloads the freshly loaded page once.
        if (isConnected) {
            DebugHelper.debugLog("WebView", "Network connected, reloading WebView")
            view.reload()
        }
    }

    // Runs once. The view is detached first, and destroy comes last because a destroyed WebView
    // must not be used again.
    DisposableEffect(Unit) {
        onDispose {
            DebugHelper.debugLog("WebView", "Destroying WebView: $view")
            (view.parent as? ViewGroup)?.removeView(view)
            view.stopLoading()
            view.clearHistory()
            view.clearCache(true)
            view.loadUrl("about:blank")
            view.removeAllViews()
            view.destroy()
        }
    }

    // The shared view may still hang on an old parent, and re-adding an attached view throws, so
    // it is detached first. AndroidView calls the factory only when it creates its node, so the
    // listener keeps the onDoubleTap of that moment.
    val factory: (Context) -> WebView =
        remember(view, context, onDoubleTap) {
            {
                (view.parent as? ViewGroup)?.removeView(view)

                val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        onDoubleTap.invoke()
                        return true
                    }
                })

                view.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    // Returning false leaves the event to the WebView, so scrolling and pinch zoom
                    // still work while the detector only watches for double-taps.
                    false
                }

                view
            }
        }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = factory,
        )
    }
}

/**
 * Exposes a Compose flag set true by onAvailable and false by onLost, for whichever network raised
 * the callback last.
 */
@Composable
fun networkAvailable(context: Context): State<Boolean> {
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    val isConnected = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isConnected.value = true
            }

            override fun onLost(network: Network) {
                isConnected.value = false
            }
        }
        // A request with no extra requirements, so callbacks come for the networks the default
        // builder matches.
        val request = NetworkRequest.Builder().build()
        connectivityManager.registerNetworkCallback(request, callback)
        // Unregistering on dispose keeps the callback from writing to state after it leaves
        // composition.
        onDispose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
    return isConnected
}
