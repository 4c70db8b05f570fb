/*
 * Gathers app-wide helpers: resource strings, the stored car name (raw or Base64), current-time
 * strings, the first non-loopback IPv4 address, and file lookup, copy and delete. USB lookup works
 * in two steps: getUsbRootDirs builds readable roots from each storage volume's UUID, and
 * checkFileFromUsb returns the first root holding a named file. That path can then be passed to
 * copyFileToInternalStorage with SourceType.USB. Copies and upload folders live under a golfCar
 * directory that getExternalFilePath creates on demand: app-specific external storage on Android Q
 * and newer, shared external storage before that.
 */
package com.tortafen.golfcar.common

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.tortafen.golfcar.MyApplication
import io.ktor.util.encodeBase64
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Locale

object Utility {

    private val TAG = Utility::class.java.simpleName

    // Candidate mount roots probed for external USB storage
    private val usbCandidatePaths = listOf(
        "/storage",
        "/mnt/media_rw",
        "/mnt/usb_storage",
        "/storage/usbotg",
        "/storage/extSdCard",
        "/storage/udisk1dev1",
        "/storage/udisk1dev2",
        "/storage/udisk1dev3",
    )

    fun getString(resId: Int): String {
        return MyApplication.appContext.getString(resId)
    }

    /**
     * Turns an empty car name into null, so callers can null-check; getBase64HardwareId relies on
     * this to skip encoding.
     */
    fun getHardwareId(context: Context): String? {
        return SettingManager.getCarName(context).ifEmpty { null }
    }

    fun getBase64HardwareId(context: Context): String? {
        return getHardwareId(context)?.toByteArray()?.encodeBase64()
    }

    /**
     * Reads the same car-name setting as getHardwareId, so its result equals
     * getBase64HardwareId's.
     */
    fun getBase64LicensePlate(context: Context): String? {
        return SettingManager.getCarName(context).ifEmpty {
            null
        }?.toByteArray()?.encodeBase64()
    }

    fun getCurTimeHHmm(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis())

    /**
     * The pattern has two spaces between the date and the 24-hour time, and a new formatter is
     * built on each call.
     */
    fun getCurTime(): String =
        SimpleDateFormat(
            "yyyy-MM-dd  HH:mm:ss",
            Locale.getDefault()
        ).format(System.currentTimeMillis())

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first IPv4 address
     * that is not loopback, skipping IPv6. When several interfaces qualify, the first one
     * enumerated wins. Returns an empty string if none is found or the enumeration throws
     * SocketException.
     */
    fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return ""
    }

    private fun getUsbRootDirs(context: Context): List<File> {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val roots = mutableListOf<File>()

        // Volumes with a null UUID are skipped entirely, so no candidate path is built from them.
        for (volume : StorageVolume in storageManager.storageVolumes) {
            val uuid = volume.uuid
            DebugHelper.debugLog(TAG, "Volume: ${volume.getDescription(context)}, UUID: $uuid")

            if (uuid != null) {
                for (path in usbCandidatePaths) {
                    var tryPath = path
                    DebugHelper.debugLog("USB_SCAN", "try root: $path, uuid: $uuid")
                    // A UUID of "ABCD-1234" with "/storage" gives "/storage/ABCD-1234". The udisk
                    // paths take no UUID, so each volume re-tests them and one readable udisk path
                    // can be added once per volume.
                    when (path) {
                        "/storage/udisk1dev1",
                        "/storage/udisk1dev2",
                        "/storage/udisk1dev3"-> {
                            // These paths are used as-is, without the UUID suffix
                        }
                        else -> {
                            tryPath = "$path/$uuid"
                        }
                    }

                    val root = File(tryPath)

                    if (root.exists()) {
                        DebugHelper.debugLog("USB_SCAN", "found usb path: ${root.absolutePath}")
                    }
                    if (root.canRead()) {
                        DebugHelper.debugLog("USB_SCAN", "can read usb path: ${root.absolutePath}")
                    }
                    // Only roots that both exist and are readable are returned; the two checks
                    // above only log.
                    if (root.exists() && root.canRead()) {
                        roots.add(root)
                    }
                }
            }
        }

        return roots
    }

    /**
     * Roots are searched in the order getUsbRootDirs built them, so a file present on several
     * drives resolves to the first. Returns the file's path, or null when there are no roots or no
     * root has the file.
     */
    fun checkFileFromUsb(context: Context, fileName: String): String? {
        val usbRoots = getUsbRootDirs(context)

        if (usbRoots.isEmpty()) {
            DebugHelper.debugLog(TAG, "沒有找到任何外部 USB 儲存裝置")
            return null
        }

        for (root in usbRoots) {
            val filePath = File(root, fileName)
            if (filePath.exists()) {
                DebugHelper.debugLog(TAG, "讀到檔案: ${filePath.absolutePath}")
                return filePath.path
            } else {
                DebugHelper.debugLog(TAG, "在${root.absolutePath} 找不到 $fileName")
            }
        }

        return null
    }

    enum class SourceType {
        ASSET,
        USB,
    }

    /**
     * Generic method to copy files from USB or assets to internal storage.
     * @param context The application context.
     * @param sourceType The type of source (ASSET or USB)
     * @param sourcePath The source file path (asset path, or USB file path)
     * @param targetFileName The target filename (relative to internal storage golfCar dir)
     * @param forceUpdate If true, will overwrite an existing file with a new copy.
     * @return The copied File object
     */
    fun copyFileToInternalStorage(
        context: Context,
        sourceType: SourceType,
        sourcePath: String,
        targetFileName: String? = null,
        forceUpdate: Boolean = false
    ): File {
        // 如果沒有指定目標檔名，使用源檔名
        val finalTargetFileName = targetFileName ?: File(sourcePath).name
        // Resolving the base path also creates the golfCar directory if it is missing.
        val internalStorageDir = File(getExternalFilePath())
        val targetFile = File(internalStorageDir, finalTargetFileName)

        // 檢查是否需要重新複製
        if (targetFile.exists() && !forceUpdate) {
            DebugHelper.debugLog(TAG, "目標檔案已存在，不重複複製: ${targetFile.path}")
            return targetFile
        }

        when (sourceType) {
            // A missing asset makes open throw, and the exception reaches the caller.
            // FileOutputStream truncates any existing target before writing.
            SourceType.ASSET -> {
                // Copy from assets folder
                context.assets.open(sourcePath).use { inputStream ->
                    FileOutputStream(targetFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            }
            
            SourceType.USB -> {
                // Copy from USB storage
                DebugHelper.debugLog(TAG, "Copying from USB path: $sourcePath")
                val usbFile = File(sourcePath)
                // Missing sources fail here, before the target is opened, so an existing target
                // file is left untouched.
                if (!usbFile.exists()) {
                    DebugHelper.debugLog(TAG, "USB 檔案不存在: $sourcePath")
                    throw FileNotFoundException("USB 檔案不存在: $sourcePath")
                }
                FileInputStream(usbFile).use { inputStream ->
                    FileOutputStream(targetFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                        outputStream.flush()
                    }
                }
            }
        }

        return targetFile
    }

    /**
     * mkdirs also creates intermediate folders, so directoryName may hold nested segments. Its
     * result is not checked, and the path is returned either way.
     */
    fun getUploadFilePath(directoryName: String): String {
        val path = "${getExternalFilePath()}/$directoryName"
        val file = File(path)

        if (!file.exists()) {
            file.mkdirs()
        }

        return path
    }

    private fun getExternalFilePath(): String {
        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MyApplication.appContext.getExternalFilesDir(null)}/golfCar"
        } else {
            "${Environment.getExternalStorageDirectory().absolutePath}/golfCar"
        }

        val mainFile = File(path)
        // mkdir creates only this last level and relies on the parent already existing; its result
        // is ignored.
        if (!mainFile.exists()) {
            mainFile.mkdir()
        }
        return path
    }

    fun deleteMqttConnectFolder(): Boolean {
        // Mirrors getExternalFilePath's version branch but targets MqttConnection and does not
        // create it.
        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MyApplication.appContext.getExternalFilesDir(null)}/MqttConnection"
        } else {
            "${Environment.getExternalStorageDirectory().absolutePath}/MqttConnection"
        }

        val mainFile = File(path)
        return deleteRecursively(mainFile)
    }

    /**
     * A path that does not exist counts as deleted and returns true. Child results are ignored, so
     * the final delete() decides the outcome: a directory with a leftover child cannot be removed,
     * which returns false. A null listFiles result skips the children.
     */
    fun deleteRecursively(fileOrDirectory: File): Boolean {
        if (!fileOrDirectory.exists()) return true
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                deleteRecursively(child)
            }
        }
        return fileOrDirectory.delete()
    }
}
