/*
 * Wraps the auth input in a login-or-register container, posts it to the access endpoint on the
 * sync host, and reads back an AuthOutput. The transformer runs outputFrom once for each reply.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.model.sync.AuthOutput
import org.sydevio.retrogamecollector.model.sync.UserActionInput

/**
 * Perform a login and get auth token
 */
class PGUserLoginRequest(authInput: AuthInput) : PGRequest<AuthOutput?> {
    override val request: Request

    override val transformer: (String) -> AuthOutput? = { jsonString -> outputFrom(jsonString) }

    init {
        val url = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Sync, true)
        val obj = UserActionInput.newContainer(authInput, UserActionInput.Action.LoginRegister)
        request = PGJSONRequestBuilder.request(url, obj)
    }

    /**
     * Returns null both when the reply is not a JSON object and when parsing or
     * AuthOutput.fromJson throws a runtime exception, so callers cannot tell these failures apart.
     */
    private fun outputFrom(jsonString: String): AuthOutput? {
        return try {
            val jo = Parser().parse(StringBuilder(jsonString)) as? JsonObject
            if (jo == null) {
                null
            } else {
                AuthOutput.fromJson(jo)
            }
        } catch (e: RuntimeException) {
            null
        }
    }

    companion object {
        const val endpoint = "access.php"
    }
}
