package com.tortafen.golfcar.jsInterface

import android.webkit.JavascriptInterface
import com.tortafen.golfcar.common.DebugHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * WebView JavaScript 通訊介面 (Facade)
 * 負責接收來自 WebView 的訊息並轉發至外部監聽器
 *
 * @param onEvent 一個 Lambda 函數，用於處理解析後的事件
 */
class JsInterface(private val onEvent: (JsEvent) -> Unit) {

    /**
     * 供 JavaScript 調用的方法
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        // The WebView calls this on its JavaScript bridge thread, so onEvent does not run on the
        // main thread.
        DebugHelper.debugLog("WebAppInterface", "Received message from JS: $message")
        // Every message yields exactly one event: a missing type or malformed JSON gives Unknown
        // with the raw text.
        try {
            // 1. 解析 JSON
            val json = JSONObject(message)

            // 2. 判斷事件類型
            val event = when (json.optString("type")) {
                "MapReady" -> JsEvent.MapReady
                else -> JsEvent.Unknown(message)
            }

            // 3. 透過 Lambda 發送事件
            onEvent(event)
        } catch (e: JSONException) {
            DebugHelper.debugLog("WebAppInterface", "Error parsing JS message: ${e.message}")
            onEvent(JsEvent.Unknown(message))
        }
    }

}
