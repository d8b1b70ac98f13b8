/*
 * Builds the request map for reading or changing the privacy level. The map holds the auth input,
 * the action's command string and, when one is given, the level's integer.
 */
package org.sydevio.retrogamecollector.model.sync

class SettingsInput() {
    enum class Action {
        GetPrivacyLevel,
        UpdatePrivacyLevel;

        fun command(): String {
            return when (this) {
                GetPrivacyLevel -> "getPrivacyLevel"
                UpdatePrivacyLevel -> "updatePrivacyLevel"
            }
        }
    }

    companion object {
        fun newContainer(
            auth: AuthInput,
            action: Action,
            privacyLevel: PrivacyLevel? = null
        ): HashMap<String, Any> {
            val container = HashMap<String, Any>()
            container["auth"] = auth
            container["action"] = action.command()
            // The level key is added only when a level is passed, so a GetPrivacyLevel call
            // without one sends just auth and action.
            if (privacyLevel != null) {
                container["level"] = privacyLevel.associatedValue()
            }
            return container
        }
    }
}
