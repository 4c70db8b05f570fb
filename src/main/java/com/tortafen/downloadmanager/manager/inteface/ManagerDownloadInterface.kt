package com.tortafen.downloadmanager.manager.inteface

import android.content.Context
import androidx.lifecycle.Lifecycle

/**
 * The manager facing the app: it collects url, file name and listener, and hands them to its
 * DownloadInterface when the download starts.
 */
interface ManagerDownloadInterface {
    fun setInterface(downloadInterface: DownloadInterface)
    fun setLifeCycle(lifecycle: Lifecycle): ManagerDownloadInterface
    fun setFileName(fileName: String): ManagerDownloadInterface
    fun setDownloadUrl(url: String): ManagerDownloadInterface
    fun setListener(listener: ProgressListener?): ManagerDownloadInterface
    fun startDownload(context: Context, downloadFolderPath: String)
    fun cancelDownload()
    fun pauseOrContinueDownloading(context: Context)
    fun onDestroy(context: Context)
}
