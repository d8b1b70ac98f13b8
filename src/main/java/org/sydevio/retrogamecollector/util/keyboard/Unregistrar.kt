/*
 * Handle returned by a registration; calling unregister undoes that registration.
 */
package org.sydevio.retrogamecollector.util.keyboard

fun interface Unregistrar {
    fun unregister()
}
