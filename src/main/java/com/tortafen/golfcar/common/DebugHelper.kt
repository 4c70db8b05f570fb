/*
 * Sends each message to Logcat at debug level under its tag.
 */
package com.tortafen.golfcar.common

import android.util.Log

object DebugHelper {
    fun debugLog(tag: String, log: String) {
        Log.d(tag, log)
    }
}
