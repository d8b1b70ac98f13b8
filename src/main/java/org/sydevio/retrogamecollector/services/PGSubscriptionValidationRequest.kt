/*
 * Posts the pid and token as parameters to the validate endpoint and maps the JSON reply to
 * whether the subscription holds. A JSON object reply is judged by its success field through
 * pgBoolean, while a reply of any other shape counts as valid.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.util.pgBoolean

class PGSubscriptionValidationRequest(pid: String, token: String) : PGRequest<Boolean> {

    override val request: Request

    override val transformer: (String) -> Boolean = { jsonString -> outputFrom(jsonString) }

    init {
        val parameters = HashMap<String, String>()
        parameters["pid"] = pid
        parameters["token"] = token
        val url = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Query, true)
        request = PGJSONRequestBuilder.request(url, parameters)
    }

    private fun outputFrom(jsonString: String): Boolean {
        return try {
            val jo = Parser().parse(StringBuilder(jsonString)) as? JsonObject
            if (jo == null) {
                // Unexpected response: assume the subscription is valid.
                true
            } else {
                pgBoolean(jo, "success")
            }
        } catch (e: RuntimeException) {
            true
        }
    }

    companion object {
        const val endpoint = "and/validate.php"
    }
}
