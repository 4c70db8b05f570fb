// Stands in for the Sinovoice hcicloud SDK (vendor jar + native libraries), which no package
// registry serves: a plain replacement with only the members the app calls.
package com.sinovoice.hcicloudsdk.api

import android.content.Context
import android.util.Log
import com.sinovoice.hcicloudsdk.common.HciErrorCode

/**
 * The SDK's system layer. Init and release always succeed here.
 */
object HciCloudSys {
    private const val TAG = "HciCloudSys"

    fun hciInit(config: String, context: Context): Int {
        Log.i(TAG, "hciInit: $config")
        return HciErrorCode.HCI_ERR_NONE
    }

    fun hciRelease(): Int {
        Log.i(TAG, "hciRelease")
        return HciErrorCode.HCI_ERR_NONE
    }
}
