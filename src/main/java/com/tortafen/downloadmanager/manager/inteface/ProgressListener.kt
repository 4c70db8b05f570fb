package com.tortafen.downloadmanager.manager.inteface

/**
 * Download callbacks: the DownloadManager reference once the request is enqueued, the progress
 * (percent and bytes) on every change, and the local file path when the download completes.
 */
interface ProgressListener {
    fun onPreExecute(reference: Long)
    fun onProgressUpdate(progress: Int, downloadSize: Long, totalSize: Long)
    fun onDownloadDone(filePath: String)
}
