/*
 * Draws the home page of the golf cart app as a column with weighted heights. From top to bottom
 * it holds a title bar, a status bar, a middle panel and the bottom navigation. The middle panel
 * shows either an emergency-stop notice or an info panel beside a map web view or a default image.
 * Every value comes from SharedViewModel and AppViewModel state, which is read during composition,
 * so changes to that state recompose the screen. Side effects push stop names to the map once its
 * controller arrives, move to the driving page when a requested auto-drive starts, and show a
 * pending hint once. The clear-route dialog is driven by two local states: the dialog content must
 * be stored before the visibility flag is turned on.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.rememberAsyncImagePainter
import com.tortafen.golfcar.R
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.data.LOCAL_PIC_PATH
import com.tortafen.golfcar.data.MAP_URL
import com.tortafen.golfcar.data.VehicleStateAutoDriving
import com.tortafen.golfcar.presentation.component.AlertDialogHelper
import com.tortafen.golfcar.presentation.component.BottomNavigationBar
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.HOME_SCREEN
import com.tortafen.golfcar.presentation.component.SharedWebViewRow
import com.tortafen.golfcar.presentation.component.StatusBar
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.component.TitleBar
import com.tortafen.golfcar.presentation.component.WebViewJsController
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.route.RouteHelper
import org.koin.compose.koinInject

/**
 * Log tag for every DebugHelper call in this file.
 */
private const val TAG = "HomeScreen"

/**
 * Home screen entry point. The navigation lambdas are supplied by the caller and only invoked from
 * here. appViewModel defaults to the Koin-provided instance, while the shared and upstream view
 * models must be passed in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    navHostController: NavHostController,
    appViewModel: AppViewModel = koinInject(),
    onDriving: () -> Unit,
    onSetting: () -> Unit,
    onLogin: () -> Unit,
    onRouteSelect: () -> Unit,
    onDeviceStatus: () -> Unit,
    sharedViewModel: SharedViewModel,
    upstreamViewModel: UpstreamViewModel
) {
    // Runs on every recomposition, so the log shows how often the screen recomposes, not just when
    // it first appears.
    DebugHelper.debugLog(TAG, "HomeScreen Composable is called")

    // Null until SharedWebViewRow hands over its controller through onControllerReady. The
    // stop-name effect below is keyed on this value, so the names are sent as soon as the
    // controller exists.
    val webViewController = remember { mutableStateOf<WebViewJsController?>(null) }
    // Read at the top level so the auto-driving effect below restarts whenever either value
    // changes.
    val isWaitingAutoDrivingPreparing = sharedViewModel.isWaitingAutoDrivingPreparing.value
    val driveMode = sharedViewModel.vehicleState.value.driveMode

    // showDialog decides whether the dialog is composed, and dialogState holds its texts and
    // confirm action. onRouteClick fills dialogState before setting showDialog to true.
    val showDialog = remember { mutableStateOf(false) }
    val dialogState = remember { mutableStateOf(AlertDialogHelper.AlertDialogState()) }

    ComposeUtility.ForceNavigateToDrivingPage(navHostController)
    val navigateFlag = remember { mutableStateOf(false) }
    // Restarts when the controller appears or routeStopInfo changes. Nothing is sent while there
    // is no controller.
    LaunchedEffect(webViewController.value, sharedViewModel.routeStopInfo.value) {
        if(webViewController.value != null){
            DebugHelper.debugLog(TAG, " ${sharedViewModel.routeStopInfo.value.currentStop}, ${sharedViewModel.routeStopInfo.value.nextStop}, ${sharedViewModel.routeStopInfo.value.destination}")
            // Null stop names become empty strings. For example, a null destination is sent as ""
            // while the current and next stops are sent as they are.
            webViewController.value?.setStopName(sharedViewModel.routeStopInfo.value.currentStop?:"", sharedViewModel.routeStopInfo.value.nextStop?:"", sharedViewModel.routeStopInfo.value.destination?:"")
        }
    }

    // 等待自駕狀態
    LaunchedEffect(isWaitingAutoDrivingPreparing, driveMode) {
        // Fires only when the user asked for auto driving (waiting flag true) and the vehicle now
        // reports VehicleStateAutoDriving. The flag is cleared before navigating, so when the
        // effect restarts on the new key, the condition is false and onDriving is not called a
        // second time.
        if (isWaitingAutoDrivingPreparing && driveMode == VehicleStateAutoDriving) {
            sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.isWaitingAutoDrivingPreparing(false))
            onDriving()
        }
    }
    // LaunchedEffect(Unit) runs once each time this branch enters composition. Clearing the
    // message removes the branch, so a later non-empty message re-enters composition and shows its
    // own alert.
    if (appViewModel.state.value.delayedHintMessage.isNotEmpty()) {
        LaunchedEffect(Unit) {
            appViewModel.onTriggerAppEvent(AppEvent.showTopAlertBarEvent(
                message = appViewModel.state.value.delayedHintMessage,
                resColorId = appViewModel.state.value.delayedHintColorId,
                delayTime = appViewModel.state.value.delayedHintTime
            ))
            // Without this reset, the next composition of this screen would show the same hint
            // again.
            appViewModel.state.value = appViewModel.state.value.copy(delayedHintMessage = "")
        }
    }

    // Consumes the system back gesture and does nothing else, so back never leaves the home
    // screen.
    BackHandler(enabled = true) {
        DebugHelper.debugLog(TAG, "BackHandler is called, but NotAllowBack.")
    }

    // UI Layout
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The weights are 1, 1, 5 and 1, so the title bar gets 1/8 of the height, the status bar
        // 1/8, the middle panel 5/8 and the navigation bar 1/8.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            TitleBar(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = dimensionResource(id = R.dimen.padding_medium))
            )
        }

        // Status Bar
        val mqttConnect = sharedViewModel.mqttConnect.value
        // These shadow the outer values of the same names and read the same state, so the status
        // bar and the effects stay consistent.
        val isWaitingAutoDrivingPreparing =
            sharedViewModel.isWaitingAutoDrivingPreparing.value
        val driveMode = sharedViewModel.vehicleState.value.driveMode
        // Converted to a nullable Int, so a missing speed reaches StatusBar as null rather than
        // zero.
        val speed = sharedViewModel.vehicleState.value.speed
        StatusBar(
            modifier = Modifier
                .weight(1f),
            mqttConnected = mqttConnect,
            isPreparing = isWaitingAutoDrivingPreparing,
            driveMode = driveMode,
            speed = speed?.toInt(),
            eStopState = sharedViewModel.vehicleState.value.estopButton
        )

        // Midus Panel
        Box(modifier = Modifier
            .weight(5f)
            .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // An estopButton value of 1 replaces the whole middle panel with the e-stop notice,
            // which also removes the auto-drive and route buttons. Any other value, including 0,
            // shows the normal layout.
            if (sharedViewModel.vehicleState.value.estopButton == 1) {
                // E-Stop
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.colorGray5)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // WARN
                    Text(
                        text = stringResource(id = R.string.hint_e_stop_content_title),
                        style = TextStyleHelper.styleBoldTitleCenter(R.color.colorWhiteText)
                    )
                    // Larger gap after the title, with a medium gap between the two content lines
                    // below.
                    Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.padding_large)))
                    Text(
                        text = stringResource(id = R.string.hint_e_stop_content_Line1),
                        style = TextStyleHelper.styleContentCenter(R.color.colorWhiteText)
                    )
                    Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.padding_medium)))
                    Text(
                        text = stringResource(id = R.string.hint_e_stop_content_Line2),
                        style = TextStyleHelper.styleContentCenter(R.color.colorWhiteText)
                    )
                }
            } else {
                // Main UI Layout
                val clearRouteTitle = stringResource(id = R.string.dialog_clear_route)
                // Resolved here in composable scope because stringResource cannot be called inside
                // the onClick lambda that builds the dialog.
                val clearRouteConfirm = stringResource(id = R.string.dialog_clear_route_confirm)
                val clearRouteCancel = stringResource(id = R.string.dialog_clear_route_cancel)
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // InfoPanel
                    Box(
                        modifier = Modifier.weight(1f).background(color = colorResource(id = R.color.backgroundGray)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The info panel takes the left half of the row. Auto-drive checks are
                        // delegated to SharedViewModel.handleAutoDriving, which receives the
                        // login, route-select and device-status navigations so it can send the
                        // user where needed. The long-press callback is empty.
                        InfoPanel(
                            appViewModel = appViewModel,
                            sharedViewModel = sharedViewModel,
                            onAutoDriving = {
                                sharedViewModel.handleAutoDriving(onLogin, onRouteSelect, onDeviceStatus)
                            },
                            onAutoDrivingLongPress = {
                            },
                            onRouteClick = {
                                if (sharedViewModel.routeState.value.hasRoute) {
                                    // While auto driving is being prepared, a click with a route
                                    // does nothing: no dialog and no navigation.
                                    if (!sharedViewModel.isWaitingAutoDrivingPreparing.value) {
                                        // 顯示路線對話框
                                        dialogState.value = AlertDialogHelper.AlertDialogState(
                                            content = clearRouteTitle,
                                            confirmText = clearRouteConfirm,
                                            dismissText = clearRouteCancel,
                                            onConfirm = {
                                                // 若非自駕中
                                                if(sharedViewModel.vehicleState.value.driveMode != VehicleStateAutoDriving){
                                                    // The clearRoutingEvent is sent only when the
                                                    // vehicle is not in auto driving. The navigation
                                                    // stop list in RouteHelper is cleared in both cases.
                                                    sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.clearRoutingEvent)
                                                }
                                                RouteHelper.clearNavigationStopList()
                                            })
                                        // Set after dialogState so the dialog composes with the
                                        // clear-route texts just stored.
                                        showDialog.value = true
                                    }
                                } else {
                                    // With no route yet, the same button opens route selection
                                    // instead of the dialog.
                                    onRouteSelect()
                                }
                            }
                        )
                    }
                    // With a route, the right half shows the map page with pageId "home" and no
                    // position updates. Without a route, it shows the local picture. Both use
                    // weight 1, so the panel and the map split the row evenly.
                    if (sharedViewModel.routeState.value.hasRoute) {
                        // 綁定當前車輛位置 WebView.
                        SharedWebViewRow(
                            modifier = Modifier.weight(1f),
                            url = MAP_URL,
                            pageId = "home",
                            info = sharedViewModel.positionInfo.value,
                            isNeedUpdatePosition = false,
                            isSupportExpanded = false,
                            isFullWidth = true,
                            onControllerReady = { controller ->
                                webViewController.value = controller
                            },
                        )
                    }else{
                        // Default Image
                        Image(
                            painter = rememberAsyncImagePainter(LOCAL_PIC_PATH),
                            contentDescription = "Image from assets",
                            modifier = Modifier.weight(1f),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }

        // The driving tab reuses onDriving. The home tab's handler is empty because this screen is
        // already shown.
        BottomNavigationBar(
            modifier = Modifier.weight(1f),
            currentPage = HOME_SCREEN,
            onHomeClick = { /* already here */ },
            onDrivingClick = { onDriving() },
            onSettingClick = { onSetting() }
        )
    }

    // AlertDialog
    if (showDialog.value) {
        // Confirm runs the stored onConfirm, hides the dialog, then runs the stored onDismiss.
        // Dismissing only hides the dialog and never calls the stored onDismiss.
        AlertDialogHelper.CustomAlertDialog(
            show = showDialog.value,
            content = dialogState.value.content,
            confirmText = dialogState.value.confirmText,
            dismissText = dialogState.value.dismissText,
            onConfirm = {
                dialogState.value.onConfirm()                                  // 執行原本 onConfirm
                showDialog.value = false                                    // 關閉對話框
                dialogState.value.onDismiss.invoke()                    // 執行外部傳入的 onDismiss
            },
            onDismiss = {
                showDialog.value = false                                    // 關閉對話框
            })
    }
}

// --- InfoPanel 定義 ---
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InfoPanel(
    appViewModel: AppViewModel,
    sharedViewModel: SharedViewModel,
    onAutoDriving: () -> Unit,
    onAutoDrivingLongPress: () -> Unit = {},
    onRouteClick: () -> Unit
) {

    // InfoPanel shows a welcome title, a welcome text, an auto-drive button and a route button.
    // Both buttons use weight 1, so they split the height left after the texts and spacers. While
    // the vehicle is in auto driving, the auto-drive button is not composed and the route button
    // takes all of that height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(id = R.dimen.padding_medium),
                vertical = dimensionResource(id = R.dimen.padding_small_s)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Welcome Title
        Text(
            text = stringResource(id = R.string.home_screen_welcome_title),
            modifier = Modifier.fillMaxWidth(),
            maxLines = 1,
            style = TextStyleHelper.styleContentLeft(R.color.colorBlack),
        )

        // component_spacer is the gap used between every block of the panel.
        Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))

        // 2. Content Title
        Text(
            text = stringResource(id = R.string.home_screen_welcome_content),
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = TextStyleHelper.styleContentLeftSmall(R.color.colorBlack),
        )
        Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))

        // 3. Start Auto Driving Button
        if(sharedViewModel.vehicleState.value.driveMode != VehicleStateAutoDriving){
            // This interaction source is shared by the clickable and the pressed-state reader, so
            // holding the button switches it to a dark background, a white icon and white text.
            val autoDrivingInteractionSource = remember { MutableInteractionSource() }
            val autoDrivingIsPressed by autoDrivingInteractionSource.collectIsPressedAsState()
            // While preparation is pending, the button is drawn at half alpha and has clicking
            // disabled, so a second start request cannot be made.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .alpha(alpha = if (!sharedViewModel.isWaitingAutoDrivingPreparing.value) 1f else 0.5f)
                    .combinedClickable(
                        interactionSource = autoDrivingInteractionSource,
                        indication = ripple(),
                        enabled = !sharedViewModel.isWaitingAutoDrivingPreparing.value,
                        onLongClick = {
                            DebugHelper.debugLog(TAG, "Auto Driving Button Long Pressed")
                            onAutoDrivingLongPress()
                        },
                        onClick = { onAutoDriving() }
                    ),
                shape = RoundedCornerShape(dimensionResource(id = R.dimen.btn_radius_size)),
                color = colorResource(id = if (!autoDrivingIsPressed) R.color.backgroundGray else R.color.backgroundBlack),
                border = BorderStroke(1.dp, colorResource(id = R.color.colorBlack)),
            ) {
                // The icon, a spacer and the label are centred as one group inside the button.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label switches to the preparing text while waiting, matching the
                    // disabled state above.
                    val autoDrivingTitle =
                        if (!sharedViewModel.isWaitingAutoDrivingPreparing.value) stringResource(
                            id = R.string.start_auto_drive
                        ) else stringResource(id = R.string.vehicle_state_preparing)
                    // The "_d" icon is used at rest and the "_w" icon while pressed, so it
                    // contrasts with the background swap.
                    val autoDrivingIcon =
                        if (!autoDrivingIsPressed) painterResource(id = R.drawable.ic_auto_driving_d) else painterResource(
                            id = R.drawable.ic_auto_driving_w
                        )
                    // fillMaxHeight with vertical padding scales the icon to the button height,
                    // and Inside keeps it from being enlarged beyond its own size.
                    Image(
                        painter = autoDrivingIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxHeight()
                            .padding(
                                vertical = dimensionResource(
                                    id = R.dimen.padding_small_s
                                )
                            ),
                        contentScale = ContentScale.Inside
                    )
                    Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                    Text(
                        text = autoDrivingTitle,
                        style = TextStyleHelper.styleBoldTitleCenter(if (!autoDrivingIsPressed) R.color.colorBlack else R.color.colorWhite)
                    )
                }

            } // Auto Driving Button Surface

        }

        // Gap between the two buttons. It is still composed when the auto-drive button is hidden.
        Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))

        // 4. Selected Routes Button
        val routeInteractionSource = remember { MutableInteractionSource() }
        // Same pressed-state colour swap as the auto-drive button. This button is never disabled.
        val routeIsPressed by routeInteractionSource.collectIsPressedAsState()
        // The click goes straight to onRouteClick, which chooses between the clear-route dialog
        // and route selection.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .combinedClickable(
                    interactionSource = routeInteractionSource,
                    indication = ripple(),
                    onClick = onRouteClick
                ),
            shape = RoundedCornerShape(dimensionResource(id = R.dimen.btn_radius_size)),
            color = colorResource(id = if (!routeIsPressed) R.color.backgroundGray else R.color.backgroundBlack),
            border = BorderStroke(1.dp, colorResource(id = R.color.colorBlack)),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the route state has no selected name, a fixed literal is shown instead of a
                // string resource.
                val selectedRouteName =
                    sharedViewModel.routeState.value.selectedRouteName ?: "尚未設定路線"
                val routeIcon =
                    if (!routeIsPressed) painterResource(id = R.drawable.ic_route_d) else painterResource(
                        id = R.drawable.ic_route_w
                    )
                Image(
                    painter = routeIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(vertical = dimensionResource(id = R.dimen.padding_small_s)),
                    contentScale = ContentScale.Inside
                )

                Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
                // The text colour follows the pressed state, like the icon above.
                Text(
                    text = selectedRouteName,
                    style = TextStyleHelper.styleBoldTitleCenter(if (!routeIsPressed) R.color.colorBlack else R.color.colorWhite)
                )
            }
        }

        // Trailing gap below the route button, matching the spacing above it.
        Spacer(modifier = Modifier.size(dimensionResource(id = R.dimen.component_spacer)))
    } // Info Panel Column
}
