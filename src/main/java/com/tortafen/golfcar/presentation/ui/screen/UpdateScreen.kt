/*
 * Shows an update screen that downloads a new app package through UpdateHelper, reports its
 * progress and hands the finished file to installation. One button switches between starting and
 * stopping the download. Compose state holds whether a download is running, the percent, the size
 * label and the button label. The progress callback writes the percent and size into that state,
 * and the done callback sets the button label, asks the helper to install the file and calls
 * onBack. A DisposableEffect keeps a default-network callback registered while the screen is shown
 * and, when the screen leaves, stops a running download.
 */
package com.tortafen.golfcar.presentation.ui.screen

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.PermissionHelper
import com.tortafen.golfcar.R
import com.tortafen.golfcar.UpdateHelper
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.ui.MainActivity
import com.tortafen.golfcar.presentation.view_model.SharedViewModel

private const val TAG = "UpdateScreen"


@Composable
fun UpdateScreen(
    onBack: () -> Unit,
    sharedViewModel: SharedViewModel
) {

    val context = LocalContext.current
    // This is null when the context is not a MainActivity, and the helper calls below dereference
    // it with !!.
    val activity = context as? MainActivity

    // UI 狀態
    var isDownloading by remember { mutableStateOf(false) }
    // Holds a percent from 0 to 100 as delivered by the progress callback, and the indicator
    // divides it by 100.
    var progress by remember { mutableStateOf(0) }
    var fileSizeText by remember { mutableStateOf("") }
    var buttonText by remember { mutableStateOf("開始下載") }

    // Remembered so the helper instance that started a download is the same one later asked to
    // stop it, across recompositions.
    val helper = remember { UpdateHelper() }

    // Keyed on Unit, so the network callback is registered once when the screen enters composition
    // and removed only when it leaves.
    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // 不需要处理
            }

            // Only logs the loss, without changing isDownloading or stopping the download.
            override fun onLost(network: Network) {
                DebugHelper.debugLog(TAG, "網路連線失敗")
            }
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)


        // isDownloading is read here at dispose time through its state delegate, so it reflects
        // the latest toggle rather than its value at registration.
        onDispose {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            if (isDownloading) {
                helper.stopDownload(activity!!)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.backgroundGray))
            .padding(dimensionResource(id = R.dimen.padding_medium)),

        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = "更新",
                modifier = Modifier
                    .padding(dimensionResource(id = R.dimen.padding_small_m)),
                style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhite)
            )

            // Falls back to an empty string when no file name is set, whereas the click handler
            // dereferences it with !!.
            Text(
                text = sharedViewModel.downloadInfo.value.downloadFileName ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimensionResource(id = R.dimen.padding_small_m))
                    .align(Alignment.End)
            )
            Text(
                text = fileSizeText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimensionResource(id = R.dimen.padding_small_m))
                    .align(Alignment.End)
            )

            // Progress is read through a lambda, so a value of 45 becomes 0.45 and fills just
            // under half the bar.
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensionResource(id = R.dimen.padding_small_m)),
            )
            Text(
                text = "下載: ${progress}%",
                modifier = Modifier
                    .padding(dimensionResource(id = R.dimen.padding_small_m))
            )

            // The weighted spacer takes the remaining height, pushing the button to the bottom of
            // the column.
            Spacer(modifier = Modifier.weight(1f))

            // The click lambda is remembered against these keys, yet it still sees current UI
            // values because the vars delegate to remembered MutableState objects rather than
            // holding copies.
            Button(
                onClick = remember(activity, helper, sharedViewModel, context, onBack) {
                    {
                        // 確認安裝權限
                        if (!PermissionHelper.checkInstallPermissionGranted()) {
                            // The request does not return early, so the branch below runs in the
                            // same click whether or not permission has been granted yet.
                            PermissionHelper.requestInstallPermission(activity!!)
                        }

                        // 判斷是否下載中
                        if (!isDownloading) {
                            // 開始下載
                            buttonText = "停止下載"
                            // Set before startDownload so a second tap takes the stop branch even
                            // before any progress has arrived.
                            isDownloading = true

                            helper.startDownload(
                                activity = activity!!,
                                downloadUrl = sharedViewModel.downloadInfo.value.downloadUrl!!,
                                fileName = sharedViewModel.downloadInfo.value.downloadFileName!!,
                                progress = { progressPercent, fileSize ->
                                    DebugHelper.debugLog(TAG, "更新測試: progress:$progressPercent")
                                    try {
                                        // These writes go to Compose state and recompose the
                                        // indicator, percentage and size text, and any exception
                                        // is only logged.
                                        progress = progressPercent
                                        fileSizeText = "檔案大小: $fileSize"
                                    } catch (e: Exception) {
                                        DebugHelper.debugLog(TAG, "exception: progress error:" + e.message)
                                    }
                                },
                                done = { message, outputPath ->
                                    buttonText = message
                                    (context as? MainActivity)?.let {
                                        // Installation runs only when the context is a
                                        // MainActivity, while onBack is called afterwards either
                                        // way.
                                        helper.installApk(it, outputPath)
                                    }
                                    onBack()
                                }
                            )
                        } else {
                            // 停止下載
                            isDownloading = false
                            // Stops the download on the same remembered helper, after which the UI
                            // values are cleared through resetUi.
                            helper.stopDownload(activity!!)

                            // 更新 UI
                            resetUi(
                                onProgressReset = {progress = 0},
                                onFileSizeReset = {fileSizeText = ""},
                                onButtonTextReset = {buttonText = "開始下載"},

                                )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensionResource(id = R.dimen.padding_medium))
                    .height(48.dp),

                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.colorTopAlertBlue)
                )
            ) {
                Text(
                    text = buttonText,
                    color = colorResource(id = R.color.colorWhite)
                )
            }
        }
    }
}

/**
 * Runs the three reset callbacks in order: progress back to 0, size label cleared, button label
 * back to the start text.
 */
private fun resetUi(
    onProgressReset: () -> Unit,
    onFileSizeReset: () -> Unit,
    onButtonTextReset: () -> Unit
) {
    onProgressReset()
    onFileSizeReset()
    onButtonTextReset()
}
