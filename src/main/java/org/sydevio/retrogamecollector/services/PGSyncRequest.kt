/*
 * Sends a list of game maps to the sync endpoint on the sync host and passes the raw reply text
 * straight to SyncOutput.fromJson, whose nullable result becomes the request's output.
 */
package org.sydevio.retrogamecollector.services

import okhttp3.Request
import org.sydevio.retrogamecollector.model.sync.SyncOutput

/**
 * Perform a sync to the server.
 * @param syncInput A list of games to sync
 */
class PGSyncRequest(syncInput: List<HashMap<String, Any>>) : PGRequest<SyncOutput?> {

    override val request: Request
    override val transformer: (String) -> SyncOutput? = { serverResponse -> SyncOutput.fromJson(serverResponse)}

    init {
        val url = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Sync, true)
        request = PGJSONRequestBuilder.request(url, syncInput, true)
    }

    companion object {
        const val endpoint = "sync.php"
    }
}
