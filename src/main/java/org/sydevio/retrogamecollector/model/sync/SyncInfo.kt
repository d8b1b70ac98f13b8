/*
 * Reads the last sync time and the server time from a JSON object, using 0 for either when pgLong
 * returns null.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgLong

data class SyncInfo(
        val lastSync: Long,
        val serverTime: Long
) {

    companion object {
        fun fromJson(jsonObject: JsonObject): SyncInfo? {
            return SyncInfo(
                    jsonObject.pgLong("lastsync") ?: 0L,
                    jsonObject.pgLong("servertime") ?: 0L
            )
        }
    }
};
