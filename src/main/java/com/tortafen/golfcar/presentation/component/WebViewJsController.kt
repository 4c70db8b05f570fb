package com.tortafen.golfcar.presentation.component

import android.webkit.WebView
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.data.PositionInfo
import org.json.JSONObject

/**
 * Calls the JavaScript functions of the map page (assets/browser/index.html) in the given WebView.
 * Each call is posted to the WebView's UI thread, so it may be made from any thread. Strings are
 * passed as JSON-quoted values, numbers as they are.
 */
class WebViewJsController(private val webView: WebView) {

    /**
     * Names of the map page's JS functions; the page defines each of them.
     */
    object JsFunction {
        const val INIT_MAP = "initMap"
        const val START_NAVIGATION = "startNavigation"
        const val UPDATE_LOCATION = "updateLocation"
        const val SET_STOP_NAME = "setStopName"
    }

    // 初始化地圖 (no route shown)
    fun jsInitMap() {
        callJs(JsFunction.INIT_MAP)
    }

    // 開始導航: shows the route with the given id
    fun jsStartNavigation(routeId: String) {
        callJs(JsFunction.START_NAVIGATION, JSONObject.quote(routeId))
    }

    // 更新車輛位置
    fun jsUpdateLocation(position: PositionInfo) {
        callJs(
            JsFunction.UPDATE_LOCATION,
            position.lat.toString(),
            position.lon.toString(),
            position.heading.toString()
        )
    }

    // 設定當前站、下一站與終點站名稱
    fun setStopName(current: String, next: String, destination: String) {
        callJs(
            JsFunction.SET_STOP_NAME,
            JSONObject.quote(current),
            JSONObject.quote(next),
            JSONObject.quote(destination)
        )
    }

    private fun callJs(function: String, vararg args: String) {
        val script = "$function(${args.joinToString(", ")})"
        webView.post {
            debugLog("WebViewJsController", "evaluateJavascript: $script")
            webView.evaluateJavascript(script, null)
        }
    }
}
