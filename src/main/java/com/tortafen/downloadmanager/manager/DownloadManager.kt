/*
 * Builder-style facade that collects URL, file name and listener through chained setters and, on
 * startDownload, passes them to a DownloadInterface (a new DefaultDownloadInterface when none was
 * set), then forwards cancel, pause/resume and destroy to it. Its ON_DESTROY handler tears down
 * the interface, removes itself from the stored lifecycle and drops the listener. It also formats
 * byte counts as readable sizes.
 */
package com.tortafen.downloadmanager.manager

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.tortafen.downloadmanager.manager.inteface.DownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ManagerDownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import java.text.DecimalFormat
import java.text.NumberFormat

class DownloadManager : ManagerDownloadInterface, LifecycleObserver {
    /**
     * Used here only to remove this observer in onDestroy.
     */
    private var lifecycle: Lifecycle? = null
    private var TAG = "DownloadManager"

    private var mDownloadInterface: DownloadInterface? = null
    private var fileName: String? = null
    private var url: String? = null
    private var listener: ProgressListener? = null


    override fun setInterface(downloadInterface: DownloadInterface) {
        this.mDownloadInterface = downloadInterface
    }

    override fun setLifeCycle(lifecycle: Lifecycle): DownloadManager {
        this.lifecycle = lifecycle
        return this
    }

    override fun setFileName(fileName: String): DownloadManager {
        this.fileName = fileName
        return this
    }

    override fun setDownloadUrl(url: String): DownloadManager {
        this.url = url
        return this
    }

    override fun setListener(listener: ProgressListener?): DownloadManager {
        this.listener = listener
        return this
    }

    /**
     * An interface set earlier is kept and reused. A null URL or file name is not passed on, so
     * the interface keeps whatever value it already holds.
     */
    override fun startDownload(context: Context, downloadFolderPath: String) {
        if (
            mDownloadInterface == null
        ) {
            mDownloadInterface = DefaultDownloadInterface()
        }

        // Passed even when null, which clears any listener the interface held before.
        mDownloadInterface?.setListener(listener)

        url?.let {
            mDownloadInterface?.setDownloadUrl(it)
        }
        fileName?.let {
            mDownloadInterface?.setFileName(it)
        }
        mDownloadInterface?.startDownload(context, downloadFolderPath)
    }

    override fun cancelDownload() {
        mDownloadInterface?.cancelDownload()
    }

    override fun pauseOrContinueDownloading(context: Context) {
        mDownloadInterface?.pauseOrContinueDownloading(context)
    }

    // The lifecycle calls this with its owner, which for a download started from an Activity is
    // that Activity.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(owner: LifecycleOwner) = onDestroy(owner as Context)

    /**
     * The interface itself is kept, so a later startDownload reuses the same instance.
     */
    override fun onDestroy(context: Context) {
        mDownloadInterface?.onDestroy(context)
        lifecycle?.removeObserver(this)
        listener = null
    }

    /**
     * Binary units: each step is 1024 times the one before.
     */
    private val SPACE_KB = 1024.0
    private val SPACE_MB = 1024.0 * 1024
    private val SPACE_GB = 1024.0 * 1024 * 1024
    private val SPACE_TB = 1024.0 * 1024 * 1024 * 1024

    /**
     * 轉換檔案的大小
     */
    fun formatByUnit(sizeInBytes: Long): String {
        // Locale-dependent formatting with at most two decimals, e.g. 1536 gives "1.5 KB", 500
        // gives "500 Byte(s)" and 3221225472 gives "3 GB"; negative sizes fall into the bytes
        // branch.
        val format: NumberFormat = DecimalFormat()
        format.maximumFractionDigits = 2
        val dSize = sizeInBytes.toDouble()
        try {
            when {
                dSize < SPACE_KB -> return format.format(sizeInBytes) + " Byte(s)"
                dSize < SPACE_MB -> return format.format(dSize / SPACE_KB) + " KB"
                dSize < SPACE_GB -> return format.format(dSize / SPACE_MB) + " MB"
                dSize < SPACE_TB -> return format.format(dSize / SPACE_GB) + " GB"
                else -> return format.format(dSize / SPACE_TB) + " TB"
            }
        } catch (e: Exception) {
            // If formatting throws, the raw count is returned unformatted with the byte unit.
            return "$sizeInBytes Byte(s)"
        }
    }
}
