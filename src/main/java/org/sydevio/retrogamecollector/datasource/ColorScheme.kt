package org.sydevio.retrogamecollector.datasource

/**
 * A set of static colors that make up a color scheme
 */
interface ColorScheme {
    /**
     * Returns a different color for the same item depending on whether dark mode is on.
     */
    fun colorFor(item: ColorPalette, darkMode: Boolean): Int
    fun prefersBorders(): Boolean
}
