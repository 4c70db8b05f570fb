/*
 * Appends text lines to one file per log type per day in the upload directory's logs folder, then
 * uploads every file in that folder to Azure Blob Storage under the hardware id plus a
 * /LOG/year/month/day/ path. Both public entry points launch on Dispatchers.IO in a new
 * CoroutineScope rather than viewModelScope, so callers never wait on disk or network.
 * writeLogToFile builds names as TYPE_yyyyMMdd.txt, and extractDate reads the date back from them
 * to pick the blob folder and the upload flag. A failed upload is written as an UPLOAD_LOG_FAIL
 * entry in the same folder, so that entry is itself uploaded on a later pass.
 */
package com.tortafen.golfcar.presentation.view_model

import android.content.Context
import androidx.lifecycle.ViewModel
import com.tortafen.golfcar.azureStorageBlob.AzureStorageBlobHelper
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileViewModel : ViewModel() {

    internal val TAG = javaClass.simpleName

    fun extractDate(fileName: String): String {
        // \w also matches underscores, so for MQTT_LOG_ followed by eight digits the \w+ part
        // backtracks and the group captures just the digits; a name that does not match yields an
        // empty string.
        val regex = Regex("""\w+_(\d{8})\.txt""")
        val matchResult = regex.find(fileName)
        return matchResult?.groupValues?.get(1) ?: ""
    }

    /**
     * Unlike extractDate, the digits must follow a literal log_ prefix; find can also match inside
     * a longer name.
     */
    fun extractGpsLogDate(fileName: String): String {
        val regex = """log_(\d{8})\.txt""".toRegex()
        return regex.find(fileName)?.groups?.get(1)?.value ?: ""
    }

    /**
     * Expects at least eight characters; a shorter string throws StringIndexOutOfBoundsException.
     */
    private fun splitDate(date: String): Triple<String, String, String> {
        return Triple(
            date.substring(0, 4), // year
            date.substring(4, 6), // month
            date.substring(6, 8) // day
        )
    }

    /**
     * Parsing and reformatting both values with the same pattern compares calendar days in the
     * default time zone; an unparsable string throws ParseException.
     */
    internal fun isToday(date: String): Boolean {
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val dateFormat = formatter.parse(date)
        val calendar = Calendar.getInstance()
        val today = calendar.time

        return formatter.format(dateFormat) == formatter.format(today)
    }


    /**
     * Generates a Java overload without isAddHeaderTime, which then defaults to true.
     */
    @JvmOverloads
    fun executeWriteLog(type: Type, text: String, isAddHeaderTime: Boolean = true) {
        CoroutineScope(Dispatchers.IO).launch {
            writeLogToFile(type, text, isAddHeaderTime)
        }
    }


    fun executeUploadLog(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {

            val hardId = Utility.getHardwareId(context)
            val fileDirPath = Utility.getUploadFilePath("Upload")
            val fullPathFile = File("$fileDirPath/logs/")

            // list() returns null when the folder is missing, which ends the upload quietly.
            val files = fullPathFile.list() ?: return@launch

            for (fileName in files) {
                val date = extractDate(fileName)
                val azBlobPath = hardId + getAzBlobDatePath(date)
                val localPath = "${fullPathFile.path}/$fileName"

                // The last argument is true only for dates other than today, because today's file
                // is still being appended to by writeLogToFile.
                val errorMessage = AzureStorageBlobHelper.uploadLogsToBlob(
                    azBlobPath,
                    localPath,
                    fileName,
                    !isToday(date)
                )

                if (errorMessage.isNotEmpty()) {
                    writeLogToFile(Type.UPLOAD_LOG_FAIL, text = errorMessage)
                }

                DebugHelper.debugLog(tag = TAG, "Upload log to blob: $fileName, azBlobPath: $azBlobPath, errorMessage: $errorMessage")
            }
        }
    }

    /**
     * Eight digits YYYYMMDD become /LOG/YYYY/MM/DD/.
     */
    internal fun getAzBlobDatePath(date: String): String {
        val (year, month, day) = splitDate(date)
        return "/LOG/$year/$month/$day/"
    }

    private suspend fun writeLogToFile(type: Type, text: String, isAddHeaderTime: Boolean = true): Boolean {
        // Both branches complete the deferred before await, so await returns at once; exceptions
        // other than IOException propagate.
        val result = CompletableDeferred<Boolean>()
        try {
            val fileDirPath = Utility.getUploadFilePath("Upload")
            val fileName = getFileName(System.currentTimeMillis())
            // The enum's name becomes the prefix, e.g. MQTT_LOG_ plus the day's yyyyMMdd.
            val fullPathFile = "$fileDirPath/logs/${type}_${fileName}.txt"
            val file = File(fullPathFile)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }

            // Opens in append mode, so each call adds a line rather than replacing the file.
            val fileOutputStream = FileOutputStream(file, true)
            val outputWriter = OutputStreamWriter(fileOutputStream)
            // use closes the whole writer chain, including the underlying stream.
            BufferedWriter(outputWriter).use { outputBufferedWriter ->
                outputBufferedWriter.write(if (isAddHeaderTime) "${getFormatTime(System.currentTimeMillis())}: $text" else text)
                outputBufferedWriter.newLine()

                outputBufferedWriter.flush()
            }

            result.complete(true)
        } catch (e: IOException) {
            result.complete(false)
            e.printStackTrace()
        }
        return result.await()
    }


    private fun getFileName(time: Long): String {
        val date = Date(time)
        // Must keep the yyyyMMdd pattern that extractDate and isToday expect.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return dateFormat.format(date)
    }

    private fun getFormatTime(time: Long): String{
        val date = Date(time)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return dateFormat.format(date)
    }

    enum class Type {
        LOG,
        UPSTREAM_LOG,
        MQTT_LOG,
        UPLOAD_LOG_FAIL
    }

}
