package com.tortafen.downloadmanager.manager.inteface

import android.content.Context

/**
 * One download engine (DefaultDownloadInterface uses Android's DownloadManager). The setters
 * return the engine so they can be chained.
 */
interface DownloadInterface {
    fun setDownloadUrl(url: String): DownloadInterface
    fun setFileName(fileName: String): DownloadInterface
    fun setListener(listener: ProgressListener?): DownloadInterface
    fun startDownload(context: Context, downloadFolderPath: String)
    fun cancelDownload()
    fun pauseOrContinueDownloading(context: Context)
    fun onDestroy(context: Context)
}
