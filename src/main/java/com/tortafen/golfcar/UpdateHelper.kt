/*
 * Downloads a file into the download cache directory through DownloadManager and reports progress
 * and completion to the caller's lambdas. It can also cancel the transfer, or hand a downloaded
 * APK to the system package installer through a FileProvider content URI. The single
 * downloadManager field links the calls: startDownload assigns it, and stopDownload only acts once
 * a download has been started.
 */
package com.tortafen.golfcar

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.tortafen.downloadmanager.manager.DownloadManager
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import com.tortafen.downloadmanager.utility.DatabaseHelper
import com.tortafen.golfcar.common.DebugHelper.debugLog
import com.tortafen.golfcar.common.Utility
import java.io.File

class UpdateHelper {
    private val TAG = javaClass.simpleName

    private lateinit var downloadManager: DownloadManager

    fun startDownload(
        activity: Activity,
        downloadUrl: String,
        fileName: String,
        progress: (progress: Int, sizeStr: String) -> Unit,
        done: (msg: String, filePath: String) -> Unit
    ) {
        // When no cache path is available the method returns without starting anything, so neither
        // progress nor done is ever invoked.
        val cachePath =
            DatabaseHelper.getDownloadCachePath(MyApplication.appContext) ?: return
        val dir = File(cachePath)
        // The whole cache directory, including the directory itself, is removed before each
        // download, so files from earlier downloads do not remain.
        if(dir.exists()) {
            dir.deleteRecursively()
        }

        debugLog(TAG, "uri fileName:$fileName")

        // A new manager replaces the field on every call, so stopDownload always targets the most
        // recent download.
        downloadManager = DownloadManager()
        downloadManager
            .setDownloadUrl(downloadUrl)
            .setFileName(fileName)
            .setListener(object : ProgressListener {
                override fun onPreExecute(reference: Long) {
                    debugLog(TAG,"reference: $reference")
                }

                override fun onProgressUpdate(progress: Int, downloadSize: Long, totalSize: Long) {
                    // statusText only goes to the log; the caller receives the raw percentage and
                    // the size text.
                    val statusText = StringBuilder()
                    statusText.append(Utility.getString(R.string.download_in_progress))
                        .append(" ")
                        .append(progress)
                        .append("%")
                    // Downloaded and total bytes are both formatted by the manager and joined with
                    // a slash into one "downloaded/total" string.
                    val sizeText = "${downloadManager.formatByUnit(downloadSize)}/${downloadManager.formatByUnit(totalSize)}"
                    progress(progress, sizeText)
                    debugLog(TAG,"onProgressUpdate: $sizeText $statusText")
                }

                override fun onDownloadDone(filePath: String) {
                    debugLog(TAG,"onDownloadDone: $filePath")
                    done(Utility.getString(R.string.download_complete), filePath)
                }
            })
            .startDownload(activity, cachePath)
    }

    fun stopDownload(activity: Activity) {
        debugLog(TAG,"stopDownload")
        // A lateinit property throws UninitializedPropertyAccessException if read before
        // assignment, so stopDownload before any startDownload returns here.
        if (!::downloadManager.isInitialized) return
        downloadManager.apply {
            cancelDownload()
            onDestroy(activity)
        }
    }

    /**
     * The version code is the part before "%" in the third dot-separated piece of the second
     * underscore-separated piece. For example, "x_1.2.5%y" gives "1.2.5%y", then "5%y", then 5,
     * which returns true. Missing pieces throw IndexOutOfBoundsException and a non-numeric code
     * throws NumberFormatException; neither is caught here.
     */
    private fun checkApkVersion(fileName: String): Boolean {
        debugLog(TAG, "checkApkVersion: $fileName")
        val appVersionName = fileName.split("_")
        val appVersion = appVersionName[1].split(".")
        val appVerCode = appVersion[2].split("%")
        debugLog(TAG, "appVerCode: ${appVerCode[0]}")
        val upVerCode = appVerCode[0].toInt()
        // newer only when the version code is above 4
        return  4 < upVerCode
    }

    fun installApk(activity: Activity, apkFileName: String) {

        // Starting an activity from a destroyed activity is skipped.
        if(activity.isDestroyed) {
            debugLog(TAG, "activity is destroyed")
            return
        }
        val file = File(apkFileName)
        if (!file.exists()) {
            debugLog(TAG, "install file not exist")
            return
        }

        debugLog(TAG, "start installApk: ${file.absolutePath}")
        val install = Intent(Intent.ACTION_VIEW)
        try {
            // The read grant lets the installer open the content URI. The new-task flag starts the
            // installer in its own task.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The authority must match a FileProvider declared in the manifest. getUriForFile
            // throws IllegalArgumentException for files outside that provider's configured paths,
            // and the catch below handles that.
            val uri = FileProvider.getUriForFile(activity, "com.tortafen.golfcar.fileProvider", file)
            install.setDataAndType(uri, "application/vnd.android.package-archive")
            activity.startActivity(install)

        }catch (err: Exception) {
            // Install failures are only logged; the caller gets no signal.
            debugLog(TAG, "installApk fail: ${err.message}")
        }
    }

}
