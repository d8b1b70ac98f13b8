package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.model.Game

/**
 * statS is checked before hasGame() and statW, so a game that matches several gets the first
 * color; null when none hold.
 */
fun Game.indicativeColor(): Int? =
    if (statS) ColorPalette.GameForSale.color()
    else if (hasGame()) ColorPalette.GameOwned.color()
    else if (statW) ColorPalette.GameWanted.color()
    else null
