package com.tortafen.golfcar.presentation.ui.screen

internal class RouteSelectionContentType(
    private val items: List<Any?>
) : (Int) -> Any? {

    // No content type is given, so every item shares the default one.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }
}
