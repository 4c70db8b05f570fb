/*
 * Draws one entry of a lazy route list: a bordered button that toggles this route's selection and,
 * while it is selected, a start-hole picker whose dropdown lists the route's stops. Items share
 * state by list index. selectedIndex holds the one selected route, expandedIndex the one open
 * dropdown, and selectedHoles each route's picked stop. Changes go up through onRouteSelected on
 * every toggle and onHoleChanged whenever a hole is applied. Tapping the route or the hole button
 * also scrolls the shared list to this item.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.tortafen.golfcar.R
import com.tortafen.golfcar.presentation.component.BorderIconButton
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.route.RouteOption
import com.tortafen.golfcar.route.SelectStop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One entry of the route list: a route button and, when the route is selected,
 * a start-hole picker with a dropdown of the route's stops.
 */
@Composable
internal fun LazyItemScope.RouteSelectionItem(
    index: Int,
    items: List<RouteOption>,
    selectedHoles: SnapshotStateMap<Int, SelectStop>,
    selectedIndex: MutableState<Int?>,
    onRouteSelected: (RouteOption, SelectStop?) -> Unit,
    onHoleChanged: (SelectStop) -> Unit,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    expandedIndex: MutableState<Int?>
) {
    // index must be a valid position in items or this throws. If defaultHole falls outside
    // stopList, getOrNull gives null rather than throwing, so a route with 3 stops and defaultHole
    // 5 starts with no hole.
    val option = items[index]
    // Reading the shared value here recomposes this item whenever any item changes the selection.
    // Only the item whose index matches is drawn as selected.
    val isSelected = selectedIndex.value == index
    // A hole picked by the user wins over the route's default hole
    val hole = selectedHoles[index]
        ?: option.stopList.getOrNull(option.defaultHole)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = dimensionResource(R.dimen.padding_medium)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BorderIconButton(
            modifier = Modifier.fillMaxSize(),
            text = option.routeName,
            borderWidth = 3.dp,
            borderColor = if (isSelected) {
                colorResource(R.color.colorStatusBarGreen)
            } else {
                colorResource(R.color.colorGray5)
            },
            containerColor = colorResource(R.color.colorWhite),
            contentPadding = PaddingValues(dimensionResource(R.dimen.padding_medium)),
            onClick = {
                if (isSelected) {
                    // Deselecting reports a null hole but leaves this index's entry in
                    // selectedHoles, so selecting the route again restores the hole the user
                    // picked.
                    selectedIndex.value = null
                    onRouteSelected(option, null)
                } else {
                    // The steps run in this order: the selection is set first, then the route is
                    // reported with its current hole, then the hole is reported on its own. When
                    // no hole resolves, for example with an empty stopList, onHoleChanged is
                    // skipped.
                    selectedIndex.value = index
                    onRouteSelected(option, hole)
                    hole?.let { onHoleChanged(it) }
                    // animateScrollToItem suspends, so it runs in the caller's scope instead of
                    // blocking the click handler. It brings this item to the top of the list.
                    coroutineScope.launch {
                        listState.animateScrollToItem(index)
                    }
                }
            },
            rightContent = {
                if (isSelected) {
                    // The check mark appears only on the selected route, matching the green border
                    // above.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = colorResource(R.color.colorStatusBarGreen)
                    )
                }
            }
        )

        // The picker is composed only for the selected route, so its dropdown cannot be opened
        // from any other item.
        if (isSelected) {
            Spacer(
                modifier = Modifier.height(dimensionResource(R.dimen.padding_small_m))
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "起始球洞",
                    color = colorResource(R.color.colorWhiteText),
                    fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                )
                // The weighted spacer takes the free width, pushing the hole button to the row's
                // end.
                Spacer(modifier = Modifier.weight(1F))
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // Setting expandedIndex to this index opens this menu. It also closes any
                    // other item's menu, since that item's comparison now fails.
                    OutlinedButton(
                        onClick = {
                            coroutineScope.launch {
                                listState.animateScrollToItem(index)
                            }
                            expandedIndex.value = index
                        },
                        modifier = Modifier
                            .height(dimensionResource(R.dimen.route_select_item_height)),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = colorResource(R.color.colorWhite)
                        ),
                        border = BorderStroke(
                            3.dp,
                            colorResource(R.color.colorStatusBarGreen)
                        )
                    ) {
                        // With no resolved hole the label falls back to "Hole 0".
                        Text(
                            text = "Hole ${hole?.stopName ?: 0}",
                            color = colorResource(R.color.colorGray8),
                            fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                        )
                    }
                    // The menu is open only while the shared expandedIndex equals this index, and
                    // dismissing it clears the index for every item.
                    DropdownMenu(
                        expanded = expandedIndex.value == index,
                        onDismissRequest = { expandedIndex.value = null },
                        modifier = Modifier
                            .width(dimensionResource(R.dimen.dropdown_menu_item_width)),
                        properties = PopupProperties(
                            focusable = true
                        )
                    ) {
                        // A picked stop is stored under this route's index, so it outlives
                        // recomposition and later reselection. It is then reported, and the menu
                        // is closed.
                        option.stopList.forEach { item ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "Hole ${item.stopName}",
                                        color = colorResource(R.color.colorBlack),
                                        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
                                    )
                                },
                                onClick = {
                                    selectedHoles[index] = item
                                    onHoleChanged(item)
                                    expandedIndex.value = null
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
