/*
 * Requests the privacy level from the Sync host's settings.php and returns it as a PrivacyLevel,
 * or null. The JSON request body is a container built from the AuthInput with the GetPrivacyLevel
 * action, and transformer delegates to outputFrom.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.model.sync.PrivacyLevel
import org.sydevio.retrogamecollector.model.sync.SettingsInput
import org.sydevio.retrogamecollector.util.pgInt

class PGPrivacyLevelRequest(authInput: AuthInput) : PGRequest<PrivacyLevel?> {
    companion object {
        const val endpoint: String = "settings.php"
    }

    override val request: Request =

        PGJSONRequestBuilder.request(
            service =
                NetworkCaller.networkAddress(
                    endpoint,
                    NetworkCaller.Host.Sync,
                    true,
                ),
            dataBlock = SettingsInput.newContainer(authInput, SettingsInput.Action.GetPrivacyLevel),
        )

    override val transformer: (String) -> PrivacyLevel? = { json -> outputFrom(json) }

    /**
     * Returns null when the root is not a JSON object or when pgInt returns null for
     * "privacyLevel"; otherwise the value is converted with toInt() and looked up through
     * PrivacyLevel.fromInt.
     */
    private fun outputFrom(json: String): PrivacyLevel? {
        val rootObject = Parser().parse(StringBuilder(json))
        return (rootObject as? JsonObject)
            ?.run {
                pgInt("privacyLevel")
            }
            ?.let { PrivacyLevel.fromInt(it.toInt()) }
    }
}
