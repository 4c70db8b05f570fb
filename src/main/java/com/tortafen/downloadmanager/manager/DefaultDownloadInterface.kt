/*
 * Wraps the Android system download service for one download at a time: it enqueues a request that
 * writes to a named file in a given folder, reports progress through a content observer on the
 * downloads provider and reports completion through a broadcast receiver that matches the enqueued
 * id. Callers set the URL and file name (and optionally a listener) before startDownload, because
 * both are lateinit and reading them unset throws. The id returned by enqueue is kept in reference
 * and shared by cancel, pause/resume and the progress and status queries. onDestroy unregisters
 * the receiver and observer and drops the listener.
 */
package com.tortafen.downloadmanager.manager

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import com.tortafen.downloadmanager.R
import com.tortafen.downloadmanager.manager.inteface.DownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import com.tortafen.yamaha.download.FileAttribute
import java.io.File

class DefaultDownloadInterface : DownloadInterface {
    /**
     * The same provider URI serves as the observer's registration root and, with the download id
     * appended, as the row that pause/resume updates.
     */
    private val CONTENT_URI =
        Uri.parse("content://downloads/my_downloads")

    /**
     * Id returned by enqueue; 0 means nothing has been enqueued yet, which cancelDownload checks
     * before touching the service.
     */
    private var reference: Long = 0
    private lateinit var downloadUrl: String
    private var downloadChangeObserver: DownloadChangeObserver? = null
    private lateinit var fileName: String
    private lateinit var downloadPath: String
    private lateinit var downloadManager: DownloadManager
    private var receiver: BroadcastReceiver? = null

    private var mListener: ProgressListener? = null
    override fun setDownloadUrl(url: String): DownloadInterface {
        downloadUrl = url
        return this
    }

    override fun cancelDownload() {
        if (reference == 0L) return
        // downloadManager is only assigned inside initDownloadManager, so this guard keeps an
        // early cancel from hitting an uninitialized lateinit; remove cancels the download and
        // drops it from the system list.
        if (::downloadManager.isInitialized) {
            downloadManager.remove(reference)
        }

    }

    override fun setFileName(fileName: String): DownloadInterface {
        this.fileName = fileName
        return this
    }


    override fun setListener(listener: ProgressListener?): DownloadInterface {
        mListener = listener
        return this
    }

    /**
     * The observer is registered before the request is enqueued, so provider changes caused by the
     * enqueue already reach the listener.
     */
    override fun startDownload(context: Context, downloadFolderPath: String) {
        initListener(context)
        initDownloadManager(context, downloadFolderPath)
        if (downloadPath.isEmpty()) {
            throw NullPointerException("Download Path is  null , please set Download Path !")
        }
        if (downloadUrl.isEmpty()) {
            throw NullPointerException("Download Url is  null , please set Download Url !")
        }
        if (fileName.isEmpty()) {
            throw NullPointerException("FileName is  null , please set FileName !")
        }
    }

    override fun onDestroy(context: Context) {
        // The receiver may already be null if the matching completion broadcast arrived, so it is
        // never unregistered twice.
        receiver?.let { context.unregisterReceiver(it) }
        downloadChangeObserver?.let {
            context.contentResolver?.unregisterContentObserver(it)
        }
        mListener = null
        receiver = null
        downloadChangeObserver = null
    }


    private fun initDownloadManager(context: Context, downloadFolderPath: String) {
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager //得到下载管理器
        val uri = Uri.parse(downloadUrl)
        // The destination is folder plus file name, e.g. "/sdcard/Download" and "app.apk" give
        // "/sdcard/Download/app.apk", which is also what onDownloadDone later receives.
        val file = File(downloadFolderPath, fileName)

        downloadPath = file.absolutePath
        // The request writes to that file, shows a notification while running, allows mobile or
        // Wi-Fi and marks the file as an APK.
        val request = DownloadManager.Request(uri)
            .setDestinationUri(Uri.fromFile(file))
            .setDescription(context.getString(R.string.download_status_downloading))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setMimeType("application/vnd.android.package-archive")
        reference = downloadManager.enqueue(request)//加入到下载管理器
        // The listener gets the id before any completion broadcast can be handled.
        mListener?.onPreExecute(reference)

        // A receiver left from an earlier start is removed before it is replaced, so at most one
        // completion receiver stays registered.
        receiver?.let { context.unregisterReceiver(it) }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { //是下载完成才执行这个地方
                val referenceId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1L
                )
                // The completion broadcast carries the id of whichever download finished, so only
                // the one this instance enqueued triggers onDownloadDone.
                if (reference == referenceId) {
                    mListener?.onDownloadDone(downloadPath)
                    // The receiver unregisters itself after the first match and clears the field,
                    // so onDestroy will not unregister it again.
                    context.unregisterReceiver(receiver)
                    receiver = null
                }
            }
        }
        // Exported, so the broadcast sent by the system download provider can reach it.
        context.registerReceiver(
            receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )
    }

    private fun initListener(context: Context) {

        // Registers a content observer to listen for updates to the download database, in place of
        // one a previous download registered.
        downloadChangeObserver?.let { context.contentResolver?.unregisterContentObserver(it) }
        // Handler() binds to the calling thread's looper, so onChange runs on the thread that
        // called startDownload.
        downloadChangeObserver = DownloadChangeObserver(Handler())
        downloadChangeObserver?.let {
            // notifyForDescendants is true, so changes to individual download rows under the root
            // also fire onChange.
            context.contentResolver?.registerContentObserver(CONTENT_URI, true, it)
        }
    }


    /**
     * Flips the state from the current status: paused resumes, running pauses, and any other
     * status, including -1 when no row is found, does nothing. Provider errors are printed and
     * swallowed.
     */
    override fun pauseOrContinueDownloading(context: Context) {
        val status =
            queryDownloadStatusById(reference)
        // The app may write only the provider's control column: 0 runs the download, 1 pauses it
        when (status) {
            DownloadManager.STATUS_PAUSED -> {
                try {
                    val uri = ContentUris.withAppendedId(
                        CONTENT_URI,
                        reference
                    )
                    val values = ContentValues()
                    values.put("control", 0)
                    context.contentResolver.update(
                        uri,
                        values,
                        null,
                        null
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            DownloadManager.STATUS_RUNNING -> {
                try {
                    val uri = ContentUris.withAppendedId(
                        CONTENT_URI,
                        reference
                    )

                    val values = ContentValues()
                    values.put("control", 1)
                    context.contentResolver.update(
                        uri,
                        values,
                        null,
                        null
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Reads bytes done and total bytes from this download's row and turns them into an integer
     * percentage, e.g. 512 of 2048 gives 25. When there is no row or the total is not yet
     * positive, progress stays 0. Query errors are not caught here; the cursor is closed either
     * way.
     */
    private fun query(): FileAttribute {
        val attribute = longArrayOf(0, 0, 0)//0:downloadedBytes,1:totalBytes 2:status
        val query = DownloadManager.Query()
            .setFilterById(reference)
        var cursor: Cursor? = null
        var progress = 0

        try {
            cursor = downloadManager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                attribute[0] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                attribute[1] =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                attribute[2] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                if (attribute[1] > 0) progress = (attribute[0].toFloat() / attribute[1] * 100).toInt()
            }
        } finally {
            cursor?.close()
        }
        return FileAttribute(progress, attribute[0], attribute[1])
    }

    /**
     * Returns the COLUMN_STATUS value for the given id, or -1 when no row matches or any exception
     * occurs.
     */
    fun queryDownloadStatusById(downloadId: Long): Int {
        var status = -1
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: Cursor? = null
        try {
            cursor = downloadManager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val totalSize =
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val downloadedSize =
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                if (totalSize != -1L || downloadedSize <= 0) {
                    val progress = downloadedSize * 100 / totalSize
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return status
    }

    /**
     * Inner class, so it reads the enclosing instance's reference and listener.
     */
    inner class DownloadChangeObserver(handler: Handler) : ContentObserver(handler) {
        // Queries the current progress and reports it to the listener.
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Any change under the root fires this, including changes to other downloads, but
            // query filters by reference, so only this download's numbers are reported.
            val attribute = query()
            mListener?.onProgressUpdate(attribute.progress, attribute.downloadSize, attribute.totalSize)
        }

    }


}
