package com.tortafen.golfcar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {

    private const val REQUEST_CODE_PERMISSIONS = 1001

    /**
     * From Android 11 (R) this is all-files access; before that, the write permission.
     */
    fun checkStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                MyApplication.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Asks for the storage permissions and, from Android 13 (T), for notifications.
     */
    fun requestNecessaryPermissions(activity: Activity) {
        val permissions = arrayListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
    }

    fun checkInstallPermissionGranted(): Boolean {
        return MyApplication.appContext.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens the settings screen where the user allows this app to install packages.
     */
    fun requestInstallPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        activity.startActivity(intent)
    }
}
