/*
 * Two compile-time separator strings, available through the companion object without creating an
 * instance.
 */
package org.sydevio.retrogamecollector.util

class Constants {
    companion object {
        const val arrayItemSeparator = ";G;"
        const val arrayItemSubItemSeparator =";V;"
    }
}
