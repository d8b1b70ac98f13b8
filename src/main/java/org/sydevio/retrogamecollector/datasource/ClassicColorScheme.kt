/*
 * Maps each palette item to an Android color resource id. The companion object implements
 * ColorScheme, so the class name itself can be passed wherever a scheme is needed. Four items
 * change with dark mode and the rest are fixed.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.R

class ClassicColorScheme {
    companion object : ColorScheme {
        /**
         * Returns a resource id, not a resolved color. The when has no else branch, so it compiles
         * only while every ColorPalette case is listed here.
         */
        override fun colorFor(item: ColorPalette, darkMode: Boolean): Int {
            return when (item) {
                ColorPalette.GameForSale -> R.color.fbutton_color_emerald
                ColorPalette.GameWanted -> R.color.alizarin
                ColorPalette.GameOwned -> R.color.belizeHole
                ColorPalette.UIBackground -> R.color.midnightBlue

                // Dark mode reuses the midnightBlue of UIBackground, and light mode uses clouds;
                // UITabBackground follows the same pair.
                ColorPalette.CollectionListBackground -> if (darkMode)
                    R.color.midnightBlue else R.color.clouds

                ColorPalette.UITabSelected -> if (darkMode)
                    R.color.tabSelectedDarkmode else R.color.tabSelected

                ColorPalette.UITabUnselected -> if (darkMode)
                    R.color.tabUnselectedDarkmode else R.color.tabUnselected

                ColorPalette.UITabBackground -> if (darkMode)
                    R.color.midnightBlue else R.color.clouds

                ColorPalette.UIBackgroundTransparent -> R.color.midnightBlueTransparent
                ColorPalette.UIBackgroundSlightTransparent -> R.color.midnightBlueSlightlyTransparent
            }
        }

        /**
         * This scheme never asks for borders.
         */
        override fun prefersBorders(): Boolean { return false }
    }
}
