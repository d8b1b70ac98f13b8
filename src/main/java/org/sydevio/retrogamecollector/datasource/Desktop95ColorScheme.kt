/*
 * Maps each palette entry to a color resource for a desktop-style theme and asks for borders. The
 * same IDs are returned whether or not darkMode is set.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.R

/**
 * A Windows 95-like color scheme.
 */
class Desktop95ColorScheme {
    /**
     * As a companion object implementing ColorScheme, the class name itself serves as the scheme
     * value.
     */
    companion object : ColorScheme {
        override fun prefersBorders(): Boolean = true

        override fun colorFor(item: ColorPalette, darkMode: Boolean): Int {
            // There is no else branch, so a new ColorPalette entry will not compile until it gets
            // a case here.
            return when (item) {
                ColorPalette.CollectionListBackground -> R.color.desktop95_uiBackgroundAlt
                ColorPalette.GameWanted -> R.color.desktop95_gameWanted
                ColorPalette.GameForSale -> R.color.desktop95_gameForSale
                ColorPalette.GameOwned -> R.color.desktop95_gameOwned
                ColorPalette.UIBackground -> R.color.desktop95_uiBackgroundAlt
                ColorPalette.UIBackgroundTransparent -> R.color.desktop95_uiBackgroundAltTransparent
                ColorPalette.UIBackgroundSlightTransparent -> R.color.desktop95_uiBackgroundAlt
                ColorPalette.UITabUnselected -> R.color.asbestosPitchDark
                ColorPalette.UITabSelected -> R.color.clouds
                ColorPalette.UITabBackground -> R.color.desktop95_uiBackgroundAlt
            }
        }
    }
}
