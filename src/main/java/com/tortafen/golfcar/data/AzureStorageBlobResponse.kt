/*
 * Blob upload result holding an error message and upload URI, both empty by default.
 */
package com.tortafen.golfcar.data

data class AzureStorageBlobResponse(
    var errorMsg: String = "",
    var uploadUri: String = ""
)
