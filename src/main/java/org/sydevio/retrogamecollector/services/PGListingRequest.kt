/*
 * Posts the app identifier as form field APP to one of two Sync-host PHP scripts, chosen by
 * Endpoint, and splits the plain-text reply into strings.
 */
package org.sydevio.retrogamecollector.services

import okhttp3.FormBody
import okhttp3.Request
import org.sydevio.retrogamecollector.model.CollectorApp

class PGListingRequest(collectorApp: CollectorApp, endpoint: Endpoint) : PGRequest<List<String>> {
    override val request: Request =
        FormBody.Builder()
            .add("APP", collectorApp.identifier)
            .build()

            .let {
                Request.Builder()
                    .url(NetworkCaller.networkAddress(endpoint.urlSuffix(), NetworkCaller.Host.Sync, true))
                    .post(it)
                    .build()
            }

    /**
     * Each ";" becomes " UNION SELECT " before the split on "-SEP-", so "a;b-SEP-c" yields ["a
     * UNION SELECT b", "c"].
     */
    override val transformer: (String) -> List<String> = { json -> json.replace(";", " UNION SELECT ").split("-SEP-") }

    enum class Endpoint {
        PGListing,
        AverageListing;

        /**
         * Gives the script name that is passed to networkAddress for each constant.
         */
        fun urlSuffix(): String =
            when (this) {
                PGListing -> "GetPGListing.php"
                AverageListing -> "GetAverageListing.php"
            }
    }
}
