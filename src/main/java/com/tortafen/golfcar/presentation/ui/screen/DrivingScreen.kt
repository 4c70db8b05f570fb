/*
 * Builds the driving page as a column of title bar, status bar, a central area and bottom
 * navigation, all read live from SharedViewModel and AppViewModel. The central area shows an
 * emergency-stop notice when estopButton is 1, and otherwise a shared map web view with an info
 * panel beside it. The map's JavaScript controller arrives later through onControllerReady. An
 * effect keyed on route presence and on that controller then either initialises the map or starts
 * navigation for the selected route, and sets a zoom level one second afterwards. A pending
 * delayed hint in AppViewModel is shown once as a top alert and then cleared.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortafen.golfcar.R
import com.tortafen.golfcar.business.UpstreamViewModel
import com.tortafen.golfcar.data.MAP_URL
import com.tortafen.golfcar.data.VehicleStateAutoDriving
import com.tortafen.golfcar.data.WebViewZoomLevelDefault
import com.tortafen.golfcar.data.WebViewZoomLevelNavi
import com.tortafen.golfcar.presentation.component.BottomNavigationBar
import com.tortafen.golfcar.presentation.component.DRIVING_SCREEN
import com.tortafen.golfcar.presentation.component.SharedWebViewRow
import com.tortafen.golfcar.presentation.component.StatusBar
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.component.TitleBar
import com.tortafen.golfcar.presentation.component.WebViewJsController
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Home and Setting navigation are only allowed while the vehicle's speed truncates to zero. The
 * system back gesture is swallowed, so the bottom bar is the only way to leave this screen.
 */
@Composable
fun DrivingScreen(
    appViewModel: AppViewModel = koinInject(),
    onHome: () -> Unit,
    onSetting: () -> Unit,
    sharedViewModel: SharedViewModel,
    upstreamViewModel: UpstreamViewModel
) {
    // Stays null until SharedWebViewRow reports it through onControllerReady.
    val webViewController = remember { mutableStateOf<WebViewJsController?>(null) }
    // Starts at 0.0 and is set to WebViewZoomLevelDefault or WebViewZoomLevelNavi one second after
    // the matching map call.
    val zoomLevel = remember { mutableDoubleStateOf(0.0) }

    // An enabled handler with an empty body consumes every back press, so back never pops this
    // screen.
    BackHandler(enabled = true, onBack = {})

    // The captured hasRoute value serves only as an effect key. When it flips, or when the
    // controller changes from null to ready, the effect restarts and any pending delay from the
    // previous run is cancelled.
    val hasRouteChanged = sharedViewModel.routeState.value.hasRoute
    LaunchedEffect(hasRouteChanged, webViewController.value) {
        // Re-reads the current route state instead of the captured key. While the controller is
        // still null, the ?. calls do nothing but the delay and zoom assignment still run; once
        // the controller arrives, the key change repeats the call on the real map.
        if (!sharedViewModel.routeState.value.hasRoute) {
            webViewController.value?.jsInitMap()
            delay(1000)
            zoomLevel.value = WebViewZoomLevelDefault
        } else {
            // When hasRoute is true but selectedRouteId is null, nothing is called and zoomLevel
            // keeps its previous value.
            sharedViewModel.routeState.value.selectedRouteId?.let {
                webViewController.value?.jsStartNavigation(routeId = it)
                delay(1000)
                zoomLevel.value = WebViewZoomLevelNavi
            }
        }
    }

    // Checked on every recomposition. The Unit-keyed effect runs once each time this branch enters
    // composition; clearing the message removes the branch, so a later non-empty message re-enters
    // it and shows a fresh alert.
    if (appViewModel.state.value.delayedHintMessage.isNotEmpty()) {
        LaunchedEffect(
            Unit
        ) {
            // Message, colour resource id and display time are all taken from the state as it is
            // when the effect launches.
            val event = AppEvent.showTopAlertBarEvent(appViewModel.state.value.delayedHintMessage, appViewModel.state.value.delayedHintColorId, appViewModel.state.value.delayedHintTime)
            appViewModel.onTriggerAppEvent(event)
            // Clearing the message after dispatch keeps the same hint from being shown again on
            // the next recomposition.
            appViewModel.state.value = appViewModel.state.value.copy(delayedHintMessage = "")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Weights sum to 8, split 1:1:5:1. For example, on an 800 px tall screen the central area
        // gets 500 px and each bar gets 100 px.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            TitleBar(
                Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = dimensionResource(R.dimen.padding_medium),
                    )
            )
        }

        // The speed is truncated by toInt, so 4.9 is shown as 4. A null speed is passed on as
        // null.
        StatusBar(
            modifier = Modifier.weight(1f),
            mqttConnected = sharedViewModel.mqttConnect.value,
            isPreparing = sharedViewModel.isWaitingAutoDrivingPreparing.value,
            driveMode = sharedViewModel.vehicleState.value.driveMode,
            speed = sharedViewModel.vehicleState.value.speed?.toInt(),
            eStopState = sharedViewModel.vehicleState.value.estopButton,
        )

        Box(
            modifier = Modifier.weight(5f),
            contentAlignment = Alignment.TopStart
        ) {
            // With estopButton equal to 1, the map and info panel are not composed at all, and a
            // centred title with two explanation lines on a gray background takes their place.
            if (sharedViewModel.vehicleState.value.estopButton == 1) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.colorGray5)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.hint_e_stop_content_title),
                        style = TextStyleHelper.styleBoldTitleCenter(R.color.colorWhiteText)
                    )
                    Spacer(
                        Modifier.size(dimensionResource(R.dimen.padding_large))
                    )
                    Text(
                        text = stringResource(R.string.hint_e_stop_content_Line1),
                        style = TextStyleHelper.styleContentCenter(R.color.colorWhiteText)
                    )
                    Spacer(
                        Modifier.size(dimensionResource(R.dimen.padding_medium))
                    )
                    Text(
                        text = stringResource(R.string.hint_e_stop_content_Line2),
                        style = TextStyleHelper.styleContentCenter(R.color.colorWhiteText)
                    )
                }
            } else
                SharedWebViewRow(
                    modifier = Modifier.fillMaxSize(),
                    url = MAP_URL,
                    pageId = "driving",
                    info = sharedViewModel.positionInfo.value,
                    isNeedUpdatePosition = true,
                    isSupportExpanded = true,
                    isFullWidth = false,
                    onControllerReady = {
                        webViewController.value = it
                    },
                ) {
                    // This trailing lambda is the side content that SharedWebViewRow places next
                    // to the map. Its onControllerReady above stores the controller, which
                    // triggers the route effect.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .background(colorResource(R.color.backgroundGray)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A click toggles the unit by sending an event that carries the negation
                        // of the current isMeterUnit value. The view model, not this screen,
                        // updates the flag.
                        InfoPanel(sharedViewModel) {
                            sharedViewModel.onTriggerShareViewModelEvent(
                                ShareViewModelEvent.isMeterUnit(
                                    !sharedViewModel.isMeterUnit.value
                                )
                            )
                        }
                    }
                }
        }

        // Both guards treat a null speed as 0 and truncate otherwise. For example, a speed of 0.9
        // becomes 0 and navigation proceeds, while 1.2 becomes 1 and the tap is ignored. A Driving
        // tap does nothing because this is already the current page.
        BottomNavigationBar(
            modifier = Modifier.weight(1f),
            currentPage = DRIVING_SCREEN,
            onHomeClick = {
                if ((sharedViewModel.vehicleState.value.speed?.toInt() ?: 0) == 0) { onHome() }
            },
            onDrivingClick = { },
            onSettingClick = {
                if ((sharedViewModel.vehicleState.value.speed?.toInt() ?: 0) == 0) { onSetting() }
            },
        )
    }
}

/**
 * Shows the next stop and the remaining distance only in auto-driving mode. The speed row is
 * always shown, and the rows are spaced evenly over the full height.
 */
@Composable
private fun InfoPanel(
    sharedViewModel: SharedViewModel,
    onUnitClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = dimensionResource(R.dimen.padding_medium),
                vertical = dimensionResource(R.dimen.padding_small_s)
            ),
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Any drive mode other than VehicleStateAutoDriving hides both route rows and their
        // dividers.
        if (sharedViewModel.vehicleState.value.driveMode == VehicleStateAutoDriving) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.driving_screen_go_first_stop),
                    color = colorResource(R.color.colorGray2),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.weight(1f))
                // Shows an empty string when there is no next bus stop.
                Text(
                    text = sharedViewModel.routeState.value.nextBusStop?.name ?: "",
                    color = colorResource(R.color.colorBlack),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    maxLines = 1,
                )
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = colorResource(R.color.colorGray)
            )
            // The whole row, including the arrow icon, is the tap target for switching units.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onUnitClick() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.driving_screen_remain_dis),
                    color = colorResource(R.color.colorGray2),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.weight(1f))
                // Meters are truncated, so a leftDistance of 99.9 shows as 99. In yards, 100.0 ×
                // 1.09361 = 109.361 shows as 109.4. A null distance shows as 0 or 0.0.
                // String.format uses the default locale, so the decimal separator follows the
                // device setting.
                Text(
                    // Remaining distance in meters, or converted to yards
                    text = if (sharedViewModel.isMeterUnit.value) {
                        "${sharedViewModel.planningState.value.leftDistance?.toInt() ?: 0} 公尺"
                    } else {
                        "${String.format("%.1f", (sharedViewModel.planningState.value.leftDistance ?: 0.0) * 1.09361)} 碼"
                    },
                    color = colorResource(R.color.colorBlack),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                    maxLines = 1,
                )
                Spacer(
                    modifier = Modifier.size(dimensionResource(R.dimen.component_spacer))
                )
                // Drawn as a square sized by icon_dis_change height. A null contentDescription
                // makes accessibility services skip it.
                Image(
                    painter = painterResource(R.drawable.ic_arrow_rl_d),
                    contentDescription = null,
                    modifier = Modifier
                        .height(dimensionResource(R.dimen.icon_dis_change))
                        .aspectRatio(1f),
                )
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = colorResource(R.color.colorGray)
            )
        }
        // Rendered in every drive mode, so speed stays visible even when the route rows are
        // hidden.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.driving_screen_car_speed),
                color = colorResource(R.color.colorGray2),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                maxLines = 1,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Speed is truncated to a whole number and shown with km/h. A null speed shows as 0
            // km/h, matching the zero check in the navigation guards.
            Text(
                text = "${sharedViewModel.vehicleState.value.speed?.toInt() ?: 0} km/h",
                color = colorResource(R.color.colorBlack),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                maxLines = 1,
            )
        }
    }
}
