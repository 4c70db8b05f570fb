package com.tortafen.yamaha.download

/**
 * One progress snapshot of a download: percent done, bytes downloaded and total bytes.
 */
data class FileAttribute(
    val progress: Int,
    val downloadSize: Long,
    val totalSize: Long
)
