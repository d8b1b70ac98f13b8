/*
 * Builds an OkHttp GET request by adding each map entry to the service URL as an encoded query
 * parameter.
 */
package org.sydevio.retrogamecollector.services

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class PGGETRequestBuilder {
    companion object {
        fun request(service: String, inputFields: HashMap<String, String>): Request {
            var urlBuilder = service.toHttpUrlOrNull()?.newBuilder()
            // Parameters are added in the HashMap's iteration order, which need not match the
            // order in which the entries were inserted.
            inputFields.forEach { (name: String, value: String) ->
                urlBuilder?.addQueryParameter(name, value)
            }
            return Request.Builder().url(urlBuilder?.build().toString()).get().build()
        }
    }
}
