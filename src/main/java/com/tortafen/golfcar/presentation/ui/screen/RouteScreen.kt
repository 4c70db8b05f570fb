/*
 * Lets the user pick a golf route and a starting hole, then commits that choice to the shared view
 * model. RouteSelectionScreen lists the nine- or eighteen-hole routes from RouteHelper and reports
 * picks upward. ParentScreen adds the hole-count toggle and turns a route pick into a default
 * stop. RouteScreen keeps the latest route and stop in its own state, and its confirm button hands
 * them to confirmRouteSelection. That function builds the navigation stop list, sends setRoute,
 * and then either starts auto driving or pushes the first stop info before calling onBack; each
 * hole-count change resets the selection.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.tortafen.golfcar.R
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.ComposeUtility
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.presentation.navigation.MainNavigation
import com.tortafen.golfcar.presentation.view_model.AppViewModel
import com.tortafen.golfcar.presentation.view_model.SharedViewModel
import com.tortafen.golfcar.presentation.view_model.view_model_event.AppEvent
import com.tortafen.golfcar.presentation.view_model.view_model_event.ShareViewModelEvent
import com.tortafen.golfcar.route.RouteHelper
import com.tortafen.golfcar.route.RouteOption
import com.tortafen.golfcar.route.SelectStop
import org.koin.compose.koinInject

/**
 * Log tag passed to DebugHelper.debugLog for this screen's messages.
 */
private const val TAG = "RouteScreen"

@Composable
fun RouteScreen(
    navHostController: NavHostController,
    onBack:()-> Unit,
    sharedViewModel: SharedViewModel,
    appViewModel : AppViewModel = koinInject()
){
    // Hoisted copies of the current choice, written only by the ParentScreen callback below and
    // read by confirmRouteSelection; remember keeps them across recompositions, but they start
    // again from null when this screen leaves composition.
    val selectedRoute = remember { mutableStateOf<RouteOption?>(null) }
    val selectedStop = remember { mutableStateOf<SelectStop?>(null) }

    // Called in the composable body, so it runs on every recomposition of RouteScreen, not just
    // once.
    ComposeUtility.ForceNavigateToDrivingPage(navController = navHostController)

    // Keyed on Unit, so the route-selection hint is sent once when the screen enters composition
    // rather than on each recomposition.
    LaunchedEffect(Unit) {
        DebugHelper.debugLog(TAG, "RouteScreen: LaunchedEffect")
        appViewModel.onTriggerAppEvent(
            AppEvent.showTopAlertBarEvent(
                Utility.getString(R.string.hint_please_select_route),
                R.color.colorTopAlertBlue,
                3000)
        )
    }

    // The weights 1.5, 5 and 1 split the height left after padding into 7.5 parts: the header row
    // gets 20%, the route list about 67% and the bottom spacer about 13%.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = dimensionResource(R.dimen.padding_small_m)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // back arrow and Title
        Row(
            modifier = Modifier
                .weight(1.5f)
                .fillMaxWidth()
                .padding(bottom = dimensionResource(R.dimen.padding_small_m)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_arrow_left),
                contentDescription = null,
                modifier = Modifier
                    .size(dimensionResource(R.dimen.route_select_item_height))
                    .clickable {
                        // The auto-driving flag is cleared before onBack, so backing out through
                        // the arrow never leaves it set; when it is already false no event is
                        // sent.
                        if(sharedViewModel.isAutoDrivingProcess.value){
                            sharedViewModel.onTriggerShareViewModelEvent(ShareViewModelEvent.isAutoDrivingBtnProcess(false))
                        }
                        onBack.invoke()
                    }
            )
            Spacer(modifier = Modifier.size(dimensionResource(R.dimen.component_spacer)))
            Text(
                text = stringResource(R.string.route_screen_title),
                modifier = Modifier.weight(1f),
                style = TextStyleHelper.styleBoldTitleLeft(R.color.colorWhiteText)
            )

            // The click passes the state holders themselves, not their values, so
            // confirmRouteSelection reads whatever route and stop are current at click time.
            BorderIconButton(
                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically).padding(top = dimensionResource(R.dimen.padding_small_m), end = dimensionResource(R.dimen.padding_medium),),
                rowModifier = Modifier.padding(horizontal = dimensionResource(R.dimen.padding_medium), vertical = dimensionResource(R.dimen.padding_small_m)),
                text = stringResource(R.string.confirm_ok),
                fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_TITLE),
                borderColor = colorResource(R.color.colorGray5),
                contentColor = colorResource(R.color.colorWhiteText),
                cornerRadius = dimensionResource(R.dimen.btn_radius_size),
                onClick = {
                    confirmRouteSelection(selectedRoute, selectedStop, sharedViewModel, onBack, navHostController)
                }
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(5f)
        ) {
            // Each report overwrites both values together, including the null pairs sent when the
            // hole count changes, so a stale stop is not kept beside a new route.
            ParentScreen(
                onSelectionChanged = { route, stop ->
                    selectedRoute.value = route
                    selectedStop.value = stop
                }
            )
        }

        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Does nothing when no route is chosen, because the whole body sits in a let on the route: no
 * event is sent and the screen stays open. When no stop was picked, the hole falls back to
 * route.defaultHole, so a route with defaultHole 0 builds its stop list from hole 0.
 */
private fun confirmRouteSelection(
    selectedRoute: MutableState<RouteOption?>, selectedStop: MutableState<SelectStop?>,
    model: SharedViewModel,
    onBack: () -> Unit,
    controller: NavHostController) {
    // These values feed only the debug log below; each is null when nothing has been selected yet.
    val finalSelectedRoute = selectedRoute.value?.routeName
    val routeId = selectedRoute.value?.routeId
    val finalSelectedHole = selectedStop.value?.stopIndex
    DebugHelper.debugLog(TAG, "SELECT RESULT: finalSelectedRoute: $finalSelectedRoute, routeId = $routeId, finalSelectedHole: $finalSelectedHole")

    selectedRoute.value?.let { route ->
        val holeIndex = selectedStop.value?.stopIndex ?: route.defaultHole
        // Must run before getFirstNavigationStopInfo() is read below, because that value is taken from
        // the list this call builds for the chosen route and hole.
        RouteHelper.generateNavigationStopList(route.routeId, holeIndex, true)
        // This runs inside the route's let block, so hasRoute is always true here. nextStopName is
        // empty when no stop was picked, even though a default hole was used.
        model.onTriggerShareViewModelEvent(
            ShareViewModelEvent.setRoute(
                hasRoute = selectedRoute.value != null,
                selectedRouteName = route.routeName,
                selectRouteId = route.routeId.toString(),
                nextStopName = selectedStop.value?.stopName ?: ""
            )
        )
        // In the auto-driving flow, the flag is cleared before driving starts. Navigation to the
        // main route only happens inside the onRouteSelect callback. Otherwise only the first stop
        // info is pushed. Both branches then close this screen.
        if(model.isAutoDrivingProcess.value){
            model.onTriggerShareViewModelEvent(ShareViewModelEvent.isAutoDrivingBtnProcess(false))
            model.startAutoDriving(onRouteSelect = {controller.navigate(MainNavigation.Route.route)})
        }else{
            val routeStopInfo = RouteHelper.getFirstNavigationStopInfo()
            model.onTriggerShareViewModelEvent(ShareViewModelEvent.updateRouteStopInfoState(routeStopInfo))
        }
        onBack.invoke()
    }
}

@Composable
fun ParentScreen(
    onSelectionChanged: (RouteOption?, SelectStop?) -> Unit
) {
    // Starts false, so the eighteen-hole list is shown first; the active button of the pair gets a
    // white border with black text, the other a gray border with white text.
    val isNineHoles = remember { mutableStateOf(false) }
    // Kept here so onHoleChanged can pair a newly picked stop with the route chosen earlier.
    val selectedRoute = remember { mutableStateOf<RouteOption?>(null) }
    // On a route pick the stop becomes the stopList entry at route.defaultHole; getOrNull gives
    // null when that position is outside the list, for example defaultHole 9 with nine stops, and
    // a null route also yields a null stop.
    val selectedStop = remember { mutableStateOf<SelectStop?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(end = dimensionResource(R.dimen.padding_medium)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Holes toggle
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = dimensionResource(R.dimen.padding_small_m)),
            verticalAlignment = Alignment.Top
        ) {
            BorderIconButton(
                modifier = Modifier.weight(1f),
                rowModifier = Modifier.padding(horizontal = dimensionResource(R.dimen.padding_medium), vertical = dimensionResource(R.dimen.padding_small_m)),
                text = stringResource(R.string.route_screen_play_eighteen_holes),
                borderColor = if (!isNineHoles.value) colorResource(R.color.colorWhite) else colorResource(R.color.colorGray5),
                contentColor = if (!isNineHoles.value) colorResource(R.color.colorBlack) else colorResource(R.color.colorWhiteText),
                onClick = { isNineHoles.value = false }
            )
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.padding_small_m)))
            BorderIconButton(
                modifier = Modifier.weight(1f),
                rowModifier = Modifier.padding(horizontal = dimensionResource(R.dimen.padding_medium), vertical = dimensionResource(R.dimen.padding_small_m)),
                text = stringResource(R.string.route_screen_play_nine_holes),
                borderColor = if (isNineHoles.value) colorResource(R.color.colorWhite) else colorResource(R.color.colorGray5),
                contentColor = if (isNineHoles.value) colorResource(R.color.colorBlack) else colorResource(R.color.colorWhiteText),
                onClick = { isNineHoles.value = true }
            )
        }

        // Main content
        RouteSelectionScreen(
            modifier = Modifier.weight(1f),
            isNineHoles = isNineHoles.value,
            onRouteSelected = { route, holeIndex ->
                selectedRoute.value = route
                selectedStop.value = route?.stopList?.getOrNull(route.defaultHole)
                onSelectionChanged(route, selectedStop.value)
            },
            onHoleChanged = { stop ->
                selectedStop.value = stop
                onSelectionChanged(selectedRoute.value, stop)
            }
        )
    }
}

@Composable
fun RouteSelectionScreen(
    modifier: Modifier,
    isNineHoles: Boolean,
    onRouteSelected: (RouteOption?, Int?) -> Unit,
    onHoleChanged: (SelectStop?) -> Unit,
) {
    // Chosen again on every recomposition from isNineHoles, so toggling swaps the whole list
    // without extra state.
    val routes: List<RouteOption> = if (isNineHoles) {
        RouteHelper.nineHoleRoutes
    } else {
        RouteHelper.eighteenHoleRoutes
    }

    // Selection, chosen holes and expansion are all keyed by list position, and these same holders
    // are shared with every RouteSelectionItem.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val selectedHoles = remember { mutableStateMapOf<Int, SelectStop>() }
    val expandedIndex = remember { mutableStateOf<Int?>(null) }
    val listState = rememberLazyListState()
    // Passed unchanged to every item together with listState.
    val coroutineScope = rememberCoroutineScope()

    // 當 isNineHoles 改變時清除所有選取狀態
    LaunchedEffect(isNineHoles) {
        // Because state is keyed by position, index 1 of the eighteen-hole list would otherwise
        // still look selected as index 1 of the nine-hole list. The effect also runs on first
        // composition, so the parent receives null reports at start.
        selectedIndex.value = null
        selectedHoles.clear()
        expandedIndex.value = null
        onRouteSelected(null, null) // 清除選擇狀態
        onHoleChanged(null) // 清除洞狀態
    }

    LazyColumn(
        modifier = modifier.padding(dimensionResource(R.dimen.padding_small_m)),
        state = listState
    ) {
        // Items are addressed by position only. The route lambda forwards the route only while
        // selectedIndex equals this item's index, else null: if item 2 reports after selectedIndex
        // became 2 the route goes up, but if selectedIndex is null or 3 the parent's choice is
        // cleared. The stop reaches the parent only as its stopIndex.
        items(routes.size) { index ->
            RouteSelectionItem(
                index,
                routes,
                selectedHoles,
                selectedIndex,
                { route, stop -> onRouteSelected(route.takeIf { selectedIndex.value == index }, stop?.stopIndex) },
                onHoleChanged,
                coroutineScope,
                listState,
                expandedIndex
            )
        }
    }
}
