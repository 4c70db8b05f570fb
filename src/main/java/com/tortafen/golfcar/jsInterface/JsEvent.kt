/*
 * Events parsed from WebView messages; unmatched messages keep their raw text.
 */
package com.tortafen.golfcar.jsInterface

sealed class JsEvent {
    data object MapReady : JsEvent()

    data class Unknown(val rawMessage: String) : JsEvent()
}
