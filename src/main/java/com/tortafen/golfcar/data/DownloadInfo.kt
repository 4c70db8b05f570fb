/*
 * Pairs a download URL with a target file name, and either may be null.
 */
package com.tortafen.golfcar.data

data class DownloadInfo(
    val downloadUrl: String? = null,
    val downloadFileName: String? = null
)
