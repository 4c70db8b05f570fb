package com.tortafen.golfcar.hciTts.utility

import android.content.Context
import com.tortafen.golfcar.common.DebugHelper
import java.io.File

object Utils {
    private const val TAG = "Utils"

    /** Asset folder that holds the hcicloud auth files shipped with the app. */
    const val AUTH_ASSET_FOLDER = "hciAuth"

    /**
     * Copies every file of the asset folder AUTH_ASSET_FOLDER into authPath, replacing older
     * copies. With no such folder nothing is copied.
     */
    fun copyAssetsAuthFiles(context: Context, authPath: String) {
        val dir = File(authPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val names = try {
            context.assets.list(AUTH_ASSET_FOLDER) ?: emptyArray()
        } catch (e: Exception) {
            emptyArray()
        }
        names.forEach { name ->
            try {
                context.assets.open("$AUTH_ASSET_FOLDER/$name").use { input ->
                    File(dir, name).outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                DebugHelper.debugLog(TAG, "copy $name failed: ${e.message}")
            }
        }
        DebugHelper.debugLog(TAG, "auth files copied: ${names.size}")
    }
}
