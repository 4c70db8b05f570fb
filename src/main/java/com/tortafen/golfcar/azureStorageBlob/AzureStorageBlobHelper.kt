package com.tortafen.golfcar.azureStorageBlob

import com.azure.storage.blob.BlobContainerClient
import com.azure.storage.blob.BlobContainerClientBuilder
import com.tortafen.golfcar.common.DebugHelper.debugLog
import java.io.File

object AzureStorageBlobHelper {
    private val TAG = javaClass.simpleName

    private var mBlobContainerClient: BlobContainerClient? = null

    /**
     * Builds the container client from a container SAS URL. A URL that cannot be used leaves no
     * container, so a new SAS is asked for later.
     */
    fun initAzureBlobContainer(sasUri: String) {
        mBlobContainerClient = try {
            BlobContainerClientBuilder().endpoint(sasUri).buildClient()
        } catch (ex: Exception) {
            debugLog(TAG, "initAzureBlobContainer fail: $ex")
            null
        }
    }

    fun getAzureBlobContainer(): BlobContainerClient? {
        return mBlobContainerClient
    }

    /**
     * Uploads the local file at localPath to the blob azBlobPath + fileName, replacing any blob
     * of that name. Returns "" on success, otherwise the error text.
     */
    fun uploadLogsToBlob(
        azBlobPath: String,
        localPath: String,
        fileName: String,
        deleteLocalAfter: Boolean
    ): String {
        val container = mBlobContainerClient ?: return "Upload $fileName fail: no blob container"
        return try {
            container.getBlobClient(azBlobPath + fileName).uploadFromFile(localPath, true)
            if (deleteLocalAfter) {
                File(localPath).delete()
            }
            ""
        } catch (ex: Exception) {
            "Upload $fileName fail: $ex"
        }
    }
}
