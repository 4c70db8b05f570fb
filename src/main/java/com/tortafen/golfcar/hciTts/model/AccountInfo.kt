package com.tortafen.golfcar.hciTts.model

import android.content.Context
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.common.DebugHelper

/**
 * The hcicloud account values, read once from the asset file ACCOUNT_INFO_FILE: one
 * `key=value` per line (appKey, developerKey, cloudUrl, capKey); lines starting with # are
 * comments. A value missing from the file, or the file itself missing, leaves it empty.
 */
class AccountInfo private constructor() {
    var appKey: String = ""
        private set
    var developerKey: String = ""
        private set
    var cloudUrl: String = ""
        private set
    var capKey: String = ""
        private set

    private fun loadAccountInfo(context: Context) {
        val values = try {
            context.assets.open(ACCOUNT_INFO_FILE).bufferedReader().use { reader ->
                reader.readLines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains("=") }
                    .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }
            }
        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "No $ACCOUNT_INFO_FILE in assets: ${e.message}")
            emptyMap()
        }
        appKey = values["appKey"] ?: ""
        developerKey = values["developerKey"] ?: ""
        cloudUrl = values["cloudUrl"] ?: ""
        capKey = values["capKey"] ?: ""
    }

    companion object {
        private const val TAG = "AccountInfo"
        const val ACCOUNT_INFO_FILE = "AccountInfo.txt"

        private val accountInfo: AccountInfo by lazy {
            AccountInfo().apply { loadAccountInfo(MyApplication.appContext) }
        }

        fun getInstance(): AccountInfo = accountInfo
    }
}
