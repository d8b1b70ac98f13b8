/*
 * Base class that carries a change timestamp, refreshed by updateChangedOn, and a vaporize flag.
 */
package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.util.Utils

open class PGSyncObject(var changedOn: Double = Utils.timestamp(), var vaporize: Boolean = false) {
    fun updateChangedOn() {
        changedOn = Utils.timestamp()
    }
}
