/*
 * Builds one dropdown menu row for each stop of a route option, all tied to a single row index.
 * Choosing a row writes that stop into the caller's selectedHoles map under the index, passes it
 * to onHoleChanged, then sets expandedIndex to null. The map and expandedIndex come from outside
 * and can be shared with other rows, so changes to them show wherever that state is read.
 * DropdownItems extends ColumnScope, so it must be called from column content such as a dropdown
 * menu's body.
 */
package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import com.tortafen.golfcar.R
import com.tortafen.golfcar.presentation.component.TextStyleHelper
import com.tortafen.golfcar.route.RouteOption
import com.tortafen.golfcar.route.SelectStop

internal class RouteStopDropdownContent(
    private val routeOption: RouteOption,
    private val index: Int,
    private val onHoleChanged: (stop: SelectStop) -> Unit,
    private val selectedHoles: SnapshotStateMap<Int, SelectStop>,
    private val expandedIndex: MutableState<Int?>
) {

    @Composable
    fun ColumnScope.DropdownItems() {
        // Rows appear in stopList order, and an empty list gives an empty menu.
        routeOption.stopList.forEach { stop ->
            val onClick = remember(index, stop, onHoleChanged) {
                // Remembered per index, stop and callback, so recompositions reuse the same lambda
                // until one of those changes.
                routeStopSelectAction(
                    selectedHoles = selectedHoles,
                    index = index,
                    stop = stop,
                    onHoleChanged = onHoleChanged,
                    expandedIndex = expandedIndex
                )
            }

            DropdownMenuItem(
                onClick = onClick,
                text = { RouteStopText(stop) },
                contentPadding = PaddingValues(
                    horizontal = dimensionResource(R.dimen.padding_medium),
                    vertical = dimensionResource(R.dimen.padding_medium)
                )
            )
        }
    }
}

/**
 * The pick is stored under the row's index, reported, and the shared menu is closed, as the
 * dropdown in RouteSelectionItem does.
 */
private fun routeStopSelectAction(
    selectedHoles: SnapshotStateMap<Int, SelectStop>,
    index: Int,
    stop: SelectStop,
    onHoleChanged: (stop: SelectStop) -> Unit,
    expandedIndex: MutableState<Int?>
): () -> Unit = {
    selectedHoles[index] = stop
    onHoleChanged(stop)
    expandedIndex.value = null
}

@Composable
private fun RouteStopText(stop: SelectStop) {
    // Puts the fixed label "Hole " before the stop name, so a stopName of "7" shows as "Hole 7".
    Text(
        text = "Hole ${stop.stopName}",
        color = colorResource(R.color.colorBlack),
        fontSize = TextStyleHelper.getTextUnit(TextStyleHelper.TEXT_TYPE_CONTENT)
    )
}
