package com.tortafen.golfcar.hciTts.model

import android.content.Context
import java.io.File

/**
 * Config strings for the hcicloud TTS calls, in the SDK's `key=value,key=value` form.
 */
object HciCloudTtsHelper {
    private const val AUTH_FOLDER = "hciAuth"

    /**
     * The folder the auth files are copied to and the SDK keeps its auth data in.
     */
    fun getAuthPath(context: Context): String {
        return File(context.filesDir, AUTH_FOLDER).absolutePath
    }

    /**
     * Config of HciCloudTts.hciTtsInit: where the SDK reads its data and which capability it
     * opens.
     */
    fun getInitConfig(context: Context): String {
        return "dataPath=${getAuthPath(context)},initCapKeys=${AccountInfo.getInstance().capKey}"
    }

    /**
     * Config of one synthesis: capability, voice resource and speaking speed.
     */
    fun getSynthConfig(capKey: String, voicePath: String, speed: String): String {
        return "capKey=$capKey,resPrefix=$voicePath,speed=$speed"
    }
}
