package com.tortafen.downloadmanager.utility

import android.content.Context
import java.io.File

object DatabaseHelper {
    private const val DOWNLOAD_FOLDER = "download"

    /**
     * The folder downloads are saved to: <external files dir>/download, which the FileProvider
     * paths (external-files-path ".") cover. Null when external storage is not available.
     */
    fun getDownloadCachePath(context: Context): String? {
        val root = context.getExternalFilesDir(null) ?: return null
        return File(root, DOWNLOAD_FOLDER).absolutePath
    }
}
