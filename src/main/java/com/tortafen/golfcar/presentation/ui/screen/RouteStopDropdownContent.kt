package com.tortafen.golfcar.presentation.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.dimensionResource
import com.tortafen.golfcar.R
import com.tortafen.golfcar.route.RouteOption
import com.tortafen.golfcar.route.SelectStop

/**
 * Dropdown entries for the route row at index; every entry shares selectedHoles and expandedIndex
 * with the other rows.
 */
internal class RouteStopDropdownContent(
    private val routeOption: RouteOption,
    private val index: Int,
    private val onHoleChanged: (stop: SelectStop) -> Unit,
    private val selectedHoles: SnapshotStateMap<Int, SelectStop>,
    private val expandedIndex: MutableState<Int?>
) {

    @Composable
    fun ColumnScope.DropdownItems() {
        // One menu item per stop, in stopList order; an empty list gives an empty menu.
        routeOption.stopList.forEach { stop ->
            val onClick = remember(index, stop, onHoleChanged) {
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
