/*
 * Supplies the default colour scheme as a companion object, so the class itself serves as the
 * ColorScheme instance. colorFor maps each palette entry to a colour resource id. Only the list
 * background and the tab entries switch between a dark-mode and a light-mode resource.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.R

class StandardColorScheme {

    companion object : ColorScheme {

        /**
         * Returns a resource id rather than a resolved colour value, so callers still need a
         * Context to turn it into a colour.
         */
        override fun colorFor(item: ColorPalette, darkMode: Boolean): Int {
            return when (item) {
                ColorPalette.GameWanted -> R.color.sunflower
                ColorPalette.GameForSale -> R.color.fbutton_color_emerald
                ColorPalette.GameOwned -> R.color.belizeHole
                ColorPalette.UIBackground -> R.color.midnightBlue
                // List background and tab background share the same pair, midnightBlue in dark
                // mode and clouds otherwise.
                ColorPalette.CollectionListBackground -> when (darkMode) {
                    true -> R.color.midnightBlue
                    false -> R.color.clouds
                }
                ColorPalette.UITabBackground -> when (darkMode) {
                    true -> R.color.midnightBlue
                    false -> R.color.clouds
                }
                ColorPalette.UITabSelected -> when (darkMode) {
                    true -> R.color.tabSelectedDarkmode
                    false -> R.color.tabSelected
                }
                ColorPalette.UITabUnselected -> when (darkMode) {
                    true -> R.color.tabUnselectedDarkmode
                    false -> R.color.tabUnselected
                }
                ColorPalette.UIBackgroundSlightTransparent -> R.color.midnightBlueSlightlyTransparent
                ColorPalette.UIBackgroundTransparent -> R.color.midnightBlueTransparent
            }
        }

        override fun prefersBorders(): Boolean {
            return false
        }
    }

}
