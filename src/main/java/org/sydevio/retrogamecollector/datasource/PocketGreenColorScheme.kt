/*
 * Maps each ColorPalette entry to a pocketGreen color resource ID rather than a resolved color.
 * The four background-like entries share one resource, and both tab states use the same color.
 * darkMode is not consulted, so light and dark results are identical. The scheme lives on the
 * companion object, so the class name itself serves as the ColorScheme.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.R

class PocketGreenColorScheme {
    companion object: ColorScheme {
        override fun colorFor(item: ColorPalette, darkMode: Boolean): Int {
            return when (item) {
                ColorPalette.GameOwned -> R.color.pocketGreen_gameOwned
                ColorPalette.GameWanted -> R.color.pocketGreen_gameWanted
                ColorPalette.GameForSale -> R.color.pocketGreen_gameForSale
                ColorPalette.UIBackgroundTransparent -> R.color.pocketGreen_uiBackgroundAltTransparent
                ColorPalette.CollectionListBackground, ColorPalette.UIBackground, ColorPalette.UITabBackground, ColorPalette.UIBackgroundSlightTransparent -> R.color.pocketGreen_uiBackgroundAlt
                ColorPalette.UITabSelected, ColorPalette.UITabUnselected -> R.color.clouds
            }
        }

        override fun prefersBorders(): Boolean  = true
    }
}
