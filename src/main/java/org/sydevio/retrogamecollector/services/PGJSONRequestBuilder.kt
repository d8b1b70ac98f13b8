/*
 * Builds OkHttp POST requests whose body is either raw JSON or, when wrapped, a form that carries
 * the JSON text in a single "JSON" field.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.Klaxon
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PGJSONRequestBuilder {
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        fun request(service: String, body: String, wrapped: Boolean): Request {
            val requestBody = if (wrapped) { FormBody.Builder().add("JSON", body).build() } else { body.toRequestBody(JSON) }
            return Request.Builder().url(service).post(requestBody).build()
        }

        /**
         * Serializes dataBlock with Klaxon and passes the text to the String overload, where
         * wrapped chooses between a form body and a raw body.
         */
        fun request(service: String, dataBlock: Any, wrapped: Boolean = false): Request {
            return request(service, if (wrapped) Klaxon().toJsonString(dataBlock) else { Klaxon().toJsonString(dataBlock) }, wrapped)
        }
    }
}
