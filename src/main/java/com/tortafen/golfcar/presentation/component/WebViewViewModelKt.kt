@file:JvmName("WebViewViewModelKt")

package com.tortafen.golfcar.presentation.component

import android.webkit.WebView
import com.tortafen.golfcar.common.DebugHelper.debugLog

/**
 * Shared log tag for this package.
 */
internal const val TAG = "WebViewViewModel"

/**
 * Only logs the failure; it does not retry or change what the page shows.
 */
internal fun handleError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
    val msg = "Error loading $failingUrl (code=$errorCode): $description"
    debugLog("WebView", msg)
}
