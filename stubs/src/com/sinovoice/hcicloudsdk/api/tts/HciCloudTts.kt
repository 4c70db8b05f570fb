// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.api.tts

import android.util.Log
import com.sinovoice.hcicloudsdk.common.HciErrorCode

/**
 * The SDK's TTS capability. Init and release always succeed here.
 */
object HciCloudTts {
    private const val TAG = "HciCloudTts"

    fun hciTtsInit(config: String): Int {
        Log.i(TAG, "hciTtsInit: $config")
        return HciErrorCode.HCI_ERR_NONE
    }

    fun hciTtsRelease(): Int {
        Log.i(TAG, "hciTtsRelease")
        return HciErrorCode.HCI_ERR_NONE
    }
}
