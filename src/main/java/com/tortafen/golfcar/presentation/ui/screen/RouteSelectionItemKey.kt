/*
 * Maps an index to a key by calling the given function with that index and its list item.
 */
package com.tortafen.golfcar.presentation.ui.screen

internal class RouteSelectionItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
