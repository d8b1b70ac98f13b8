/*
 * Builds the privacy-level update for PGRequest callers, which send request and turn the reply
 * body into a Boolean through transformer.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.model.sync.PrivacyLevel
import org.sydevio.retrogamecollector.model.sync.SettingsInput
import org.sydevio.retrogamecollector.util.pgString

/**
 * Sends the new privacy level to the settings script on the Sync host, as a JSON body with the
 * auth input, the action and the level. Like the other updates there, the reply is true only when
 * it is a JSON object whose "result" is "ok".
 */
class PGUpdatePrivacyLevelRequest(authInput: AuthInput, privacyLevel: PrivacyLevel) : PGRequest<Boolean> {
    /**
     * The request is built once at construction, which fixes the auth input and level into the
     * body. A different level needs a new request object.
     */
    override val request: Request =
        PGJSONRequestBuilder.request(
            NetworkCaller.networkAddress(PGPrivacyLevelRequest.endpoint, NetworkCaller.Host.Sync, true),
            SettingsInput.newContainer(authInput, SettingsInput.Action.UpdatePrivacyLevel, privacyLevel),
        )

    /**
     * The comparison is exact: a result of "OK", or a reply that is a JSON array, gives false.
     */
    override val transformer: (String) -> Boolean = { json ->
        (Parser().parse(StringBuilder(json)) as? JsonObject)?.pgString("result") == "ok"
    }
}
