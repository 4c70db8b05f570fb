package com.tortafen.golfcar.hciTts.model

import android.content.Context
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.tortafen.golfcar.common.DebugHelper

/**
 * Initialises and releases the hcicloud system layer, which every capability (TTS here) needs
 * first. The account values come from AccountInfo.
 */
class HciCloudSysHelper private constructor() {

    fun init(context: Context): Int {
        val account = AccountInfo.getInstance()
        val config = "appKey=${account.appKey}," +
                "developerKey=${account.developerKey}," +
                "cloudUrl=${account.cloudUrl}," +
                "authPath=${HciCloudTtsHelper.getAuthPath(context)}"
        val errCode = HciCloudSys.hciInit(config, context)
        DebugHelper.debugLog(TAG, "hciInit: $errCode")
        return errCode
    }

    fun release(): Int {
        return HciCloudSys.hciRelease()
    }

    companion object {
        private const val TAG = "HciCloudSysHelper"
        private val instance = HciCloudSysHelper()

        fun getInstance(): HciCloudSysHelper = instance
    }
}
