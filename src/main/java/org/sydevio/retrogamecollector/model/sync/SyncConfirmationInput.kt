/*
 * Carries the last sync time as a decimal string built from a Long.
 */
package org.sydevio.retrogamecollector.model.sync

data class SyncConfirmationInput(val lastSyncTime: String) {

    companion object {
        fun fromSyncTime(lastSyncTime: Long) = SyncConfirmationInput(lastSyncTime.toString())
    }

}
