/*
 * Maps a zero-based month index to a localized month name taken from string resources, in a short
 * or a long form. Both lookups sit on the companion object, so they are called without an instance
 * and need only a Context to resolve the strings.
 */
package org.sydevio.retrogamecollector.util

import android.content.Context
import org.sydevio.retrogamecollector.R

class Month {
    companion object {
        /**
         * The index is zero-based: 0 gives the January resource and 11 gives December. A one-based
         * value such as 12, or any negative number, falls to the else branch and returns an empty
         * string instead of throwing.
         */
        fun shortName(index: Int, context: Context): String {
            return when (index) {
                0 -> context.getString(R.string.monthJanShort)
                1 -> context.getString(R.string.monthFebShort)
                2 -> context.getString(R.string.monthMarShort)
                3 -> context.getString(R.string.monthAprShort)
                4 -> context.getString(R.string.monthMayShort)
                5 -> context.getString(R.string.monthJunShort)
                6 -> context.getString(R.string.monthJulShort)
                7 -> context.getString(R.string.monthAugShort)
                8 -> context.getString(R.string.monthSepShort)
                9 -> context.getString(R.string.monthOctShort)
                10 -> context.getString(R.string.monthNovShort)
                11 -> context.getString(R.string.monthDecShort)
                else -> ""
            }
        }
        /**
         * Uses the same index rules as shortName, but reads the long resources. For example, 4
         * gives the long May name and 12 gives an empty string.
         */
        fun longName(index: Int, context: Context): String {
            return when (index) {
                0 -> context.getString(R.string.monthJanLong)
                1 -> context.getString(R.string.monthFebLong)
                2 -> context.getString(R.string.monthMarLong)
                3 -> context.getString(R.string.monthAprLong)
                4 -> context.getString(R.string.monthMayLong)
                5 -> context.getString(R.string.monthJunLong)
                6 -> context.getString(R.string.monthJulLong)
                7 -> context.getString(R.string.monthAugLong)
                8 -> context.getString(R.string.monthSepLong)
                9 -> context.getString(R.string.monthOctLong)
                10 -> context.getString(R.string.monthNovLong)
                11 -> context.getString(R.string.monthDecLong)
                else -> ""
            }
        }
    }
}
