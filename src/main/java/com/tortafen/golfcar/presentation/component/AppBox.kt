package com.tortafen.golfcar.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.fence.FenceHelper
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.route.RouteHelper
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import java.io.File

private const val APP_BOX_TAG = "AppBox"

/**
 * Root container of every screen. Over the content it draws what AppViewModelState holds for the
 * whole app: the top alert bar, the toast, the progress overlay and the USB update dialog.
 */
@Composable
fun AppBox(content: @Composable () -> Unit) {
    val appViewModel: AppViewModel = koinInject()
    val state = appViewModel.state.value

    Box(modifier = Modifier.fillMaxSize()) {
        content()

        TopAlertBar(appViewModel)
        ToastMessage(appViewModel)

        // Covers the screen and swallows taps while a progress is shown.
        if (state.isProgress) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        UsbUpdateDialog(appViewModel)
    }
}

/**
 * Shows topAlertBarMsg on topAlertBarColor for topAlertBarDelayTime ms, then clears the message.
 * A new message restarts the time.
 */
@Composable
private fun BoxScope.TopAlertBar(appViewModel: AppViewModel) {
    val state = appViewModel.state.value
    val message = state.topAlertBarMsg

    LaunchedEffect(message, state.topAlertBarColor, state.topAlertBarDelayTime) {
        if (message.isNotEmpty()) {
            delay(state.topAlertBarDelayTime.toLong())
            // Only the message is cleared, as HomeScreen clears delayedHintMessage; a new
            // showTopAlertBarEvent would speak the empty text.
            appViewModel.state.value = appViewModel.state.value.copy(topAlertBarMsg = "")
        }
    }

    if (message.isNotEmpty()) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(colorResource(id = state.topAlertBarColor))
                .padding(dimensionResource(id = R.dimen.padding_medium)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = message,
                style = TextStyleHelper.styleBoldTitleCenter(R.color.colorWhiteText)
            )
        }
    }
}

/**
 * Shows toastMsg through ShowToast for 3 s near the bottom, then clears it with an empty
 * showToastEvent.
 */
@Composable
private fun BoxScope.ToastMessage(appViewModel: AppViewModel) {
    val toast = remember { ShowToast() }
    val toastMsg = appViewModel.state.value.toastMsg

    LaunchedEffect(toastMsg) {
        if (toastMsg.isNotEmpty()) {
            toast.show(toastMsg) {
                appViewModel.onTriggerAppEvent(AppEvent.showToastEvent(""))
            }
        }
    }

    toast.message?.let {
        Text(
            text = it,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(dimensionResource(id = R.dimen.padding_large))
                .background(
                    colorResource(id = R.color.colorGray5),
                    RoundedCornerShape(dimensionResource(id = R.dimen.btn_radius_size))
                )
                .padding(dimensionResource(id = R.dimen.padding_medium)),
            style = TextStyleHelper.styleContentCenter(R.color.colorWhiteText)
        )
    }
}

/**
 * Offers the files MainActivity found on a USB stick. Confirm copies each into internal storage,
 * replacing the old copy, and reloads the routes and fences; both buttons close the dialog.
 */
@Composable
private fun UsbUpdateDialog(appViewModel: AppViewModel) {
    val paths = appViewModel.state.value.updateRouteFilePath
    val context = LocalContext.current

    AlertDialogHelper.CustomAlertDialog(
        show = !paths.isNullOrEmpty(),
        content = stringResource(id = R.string.usb_update_files_found) + "\n" +
                (paths ?: emptyList()).joinToString("\n") { File(it).name },
        confirmText = stringResource(id = R.string.confirm_ok),
        dismissText = stringResource(id = R.string.confirm_cancel),
        onConfirm = {
            paths?.forEach { path ->
                try {
                    Utility.copyFileToInternalStorage(
                        context,
                        Utility.SourceType.USB,
                        path,
                        forceUpdate = true
                    )
                    DebugHelper.debugLog(APP_BOX_TAG, "copied from USB: $path")
                } catch (e: Exception) {
                    DebugHelper.debugLog(APP_BOX_TAG, "copy from USB failed: $path, ${e.message}")
                }
            }
            RouteHelper.updateRouteInfo()
            FenceHelper.updateFenceInfo()
            appViewModel.onTriggerAppEvent(AppEvent.hasUpdateRouteFile(null))
        },
        onDismiss = {
            appViewModel.onTriggerAppEvent(AppEvent.hasUpdateRouteFile(null))
        }
    )
}
