/*
 * Defines UI color roles and resolves each one to an Int color through the current theme's scheme,
 * which is told whether dark mode is active. An extension maps a game's status to one of these
 * roles.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.Utils

enum class ColorPalette(
) {
    GameWanted,
    GameForSale,
    GameOwned,
    CollectionListBackground,
    UIBackground,
    UIBackgroundSlightTransparent,
    UIBackgroundTransparent,
    UITabBackground,
    UITabUnselected,
    UITabSelected;

    companion object {
        fun prefersBorders(): Boolean = GlobalSessionManager.getColorTheme().scheme().prefersBorders()
    }

    fun color(): Int {
        return GlobalSessionManager.getColorTheme().scheme().colorFor(this, Utils.darkmodeActive())
    }
}

/**
 * For sale takes precedence over owned, and owned over wanted; a game with none of these gets
 * null.
 */
fun Game.indicativeColor(): Int? =
    if (statS) ColorPalette.GameForSale.color()
    else if (hasGame()) ColorPalette.GameOwned.color()
    else if (statW) ColorPalette.GameWanted.color()
    else null
