/*
 * Downloads the update file named in the shared view model's downloadInfo, shows its progress, and
 * passes the finished file to UpdateHelper for installation. A single button toggles between start
 * and stop. Start creates a fresh UpdateHelper whose progress callback writes the remembered
 * progress and fileSize state, and whose done callback clears isDownloading, adopts the label it
 * is given and calls installApk. Stop calls stopDownload and returns the UI to its starting values
 * through resetUi. While the screen is shown, a DisposableEffect keeps a default-network callback
 * registered; on leaving, it unregisters the callback and stops any download still running.
 */
package com.tortafen.golfcar.presentation.ui.screen

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.PermissionHelper
import com.tortafen.golfcar.R
import com.tortafen.golfcar.UpdateHelper
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.ui.MainActivity
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

/**
 * Tag passed to every DebugHelper log call in this screen.
 */
private const val TAG = "UpdateScreen"

@Composable
fun DownloadScreen(
    onBack: () -> Unit,
    sharedViewModel: SharedViewModel,
) {
    val context = LocalContext.current
    val activity = context as? MainActivity

    // Null until the first start click and replaced by a new instance on each start; it is kept
    // after a stop so the stop branch and onDispose can still reach it.
    var updateHelper: UpdateHelper? by remember { mutableStateOf(null) }
    // Chooses the button branch: false starts a download, true stops it; the done callback and a
    // stop click set it back to false.
    var isDownloading by remember { mutableStateOf(false) }
    // Whole percent from the progress callback, reset to 0 on stop.
    var progress by remember { mutableStateOf(0) }
    // Empty until the first progress callback arrives, so the size text is blank before a download
    // starts and after a stop.
    var fileSize by remember { mutableStateOf("") }
    // Besides being the label, this value is compared with download_complete in the click handler,
    // so it also records that the download has finished.
    var buttonText by remember { mutableStateOf(Utility.getString(R.string.download_start)) }

    // Keyed on Unit, so the registration runs once when the screen enters composition and
    // onDispose runs once when it leaves.
    DisposableEffect(Unit) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Neither callback touches the download state; a lost network is only logged.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // 網路可用
            }

            override fun onLost(network: Network) {
                // 網路不可用
                DebugHelper.debugLog(TAG, "網路連線失敗")
            }
        }
        // Tracks whatever network the system currently treats as default, not one chosen network.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Unregistering here pairs with the register call above; without it the callback would
        // stay with ConnectivityManager after the screen is gone.
        onDispose {
            connectivityManager.unregisterNetworkCallback(networkCallback)

            // isDownloading is read when disposal happens, so stopDownload runs only if a download
            // is still in progress, not after done or a manual stop.
            if (isDownloading) {
                updateHelper?.stopDownload(activity!!)
            }
        }
    }

    // Header and content split the height by weights 1 and 5, so the header takes one sixth.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(id = R.dimen.padding_medium),
                vertical = dimensionResource(id = R.dimen.padding_small_m),
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fills the header height and uses aspect ratio 1, so the back arrow is a square
                // as tall as the header.
                Image(
                    painter = painterResource(R.drawable.ic_arrow_left),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(1f)
                        .clickable { onBack() }
                )

                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))

                Text(
                    modifier = Modifier
                        .fillMaxHeight()
                        .wrapContentHeight(Alignment.CenterVertically),
                    text = stringResource(R.string.download_screen_title),
                    style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
                .padding(dimensionResource(id = R.dimen.padding_large))
        ) {
            Column(Modifier.fillMaxSize()) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Falls back to empty text when downloadInfo has no file name.
                    Text(
                        modifier = Modifier,
                        text = sharedViewModel.downloadInfo.value.downloadFileName ?: "",
                        style = TextStyleHelper.styleContentRight(R.color.colorWhite)
                    )

                    // The weighted spacer takes the free width and pushes the size text to the
                    // right edge.
                    Spacer(modifier = Modifier.weight(1f))

                    Text(
                        modifier = Modifier,
                        text = fileSize,
                        style = TextStyleHelper.styleContentRight(R.color.colorWhite)
                    )
                }
                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.padding_large)))
                // Dividing by the float 100F maps the percent to the 0..1 range; for example, 45
                // becomes 0.45, whereas integer division would give 0 for everything below 100.
                LinearProgressIndicator(
                    progress = {
                        progress / 100F
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dimensionResource(id = R.dimen.padding_small_m)),
                    color = colorResource(R.color.colorBlueText),
                    trackColor = colorResource(R.color.colorGray5),
                )

                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))

                // Renders the label followed by the percent, for example the download_in_progress
                // text then " 45%".
                Text(
                    text = stringResource(R.string.download_in_progress) + " " + progress + "%",
                    style = TextStyleHelper.styleContentLeft(R.color.colorWhiteText)
                )

                // Takes the leftover height so the button sits at the bottom of the content
                // column.
                Spacer(Modifier.weight(1f))

                // The install-permission request only prompts and does not return, so the same
                // click still goes on to start or stop. Once the finish callback sets the
                // download_complete label, later clicks return before either branch.
                Button(
                    onClick = {
                        if (!PermissionHelper.checkInstallPermissionGranted()) {
                            PermissionHelper.requestInstallPermission(activity!!)
                        }

                        if (buttonText == Utility.getString(R.string.download_complete)) return@Button

                        if (!isDownloading) {
                            // Logged before the flag flips, so it always prints false.
                            DebugHelper.debugLog(TAG, "start download: $isDownloading")
                            // Label and flag change before startDownload is called, so any later
                            // click takes the stop branch.
                            buttonText = Utility.getString(R.string.download_stop)
                            isDownloading = true
                            updateHelper = UpdateHelper()
                            // URL and file name are read here with non-null assertions; the done
                            // callback later installs from the path it is handed.
                            updateHelper?.startDownload(
                                activity!!, sharedViewModel.downloadInfo.value.downloadUrl!!,
                                sharedViewModel.downloadInfo.value.downloadFileName!!,
                                progress = { p, fs ->
                                    DebugHelper.debugLog(
                                        TAG,
                                        "更新測試: progress:$p"
                                    )
                                    try {
                                        // Progress holds a whole percent from 0 to 100.
                                        progress = p
                                        // Stored as the download_file_size label, a colon, then
                                        // the size value exactly as the helper reports it.
                                        fileSize =
                                            Utility.getString(R.string.download_file_size) + ": $fs"
                                    } catch (e: Exception) {
                                        // Failures while updating progress are logged and
                                        // swallowed, so the download callback keeps running.
                                        DebugHelper.debugLog(
                                            TAG,
                                            "exception: progress error:" + e.message
                                        )
                                    }
                                },
                                done = { btnText, fullFilePath ->
                                    isDownloading = false
                                    buttonText = btnText
                                    updateHelper?.installApk(activity!!, fullFilePath)
                                })
                        } else {
                            // Cleared first, so onDispose does not issue a second stopDownload
                            // after a manual stop.
                            isDownloading = false
                            DebugHelper.debugLog(TAG, "stop download: $isDownloading")
                            // A stop with no helper still resets the UI; the call below is skipped
                            // by the safe call.
                            if (updateHelper == null) DebugHelper.debugLog(
                                TAG,
                                "updateHelper is null"
                            )

                            updateHelper?.stopDownload(activity!!)

                            // Restores the values the remembered state starts with: progress 0,
                            // blank size, and the download_start label.
                            resetUi(onProgressReset = { progress = 0 },
                                onFileSizeReset = { fileSize = "" },
                                onButtonTextReset = { buttonText = Utility.getString(R.string.download_start) })
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dimensionResource(id = R.dimen.padding_medium))
                        .height(48.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.colorTopAlertBlue))
                ) {
                    Text(
                        text = buttonText,
                        color = colorResource(R.color.colorWhite)
                    )
                }
            }
        }
    }
}

/**
 * Keeps no state of its own; it runs the caller's three lambdas in order, and those lambdas write
 * the screen's remembered state.
 */
private fun resetUi(
    onProgressReset: () -> Unit,
    onFileSizeReset: () -> Unit,
    onButtonTextReset: () -> Unit,
) {
    onProgressReset()
    onFileSizeReset()
    onButtonTextReset()
}
