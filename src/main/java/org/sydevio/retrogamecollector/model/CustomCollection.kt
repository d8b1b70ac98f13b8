/*
 * Models a user-defined collection and converts it to and from JSON. fromJson reads a single
 * object and returns null unless both the console field and a recognised collection type are
 * present. toJson turns a list into a JSON array string, built from each item's field map. Both
 * directions share the same key constants, so their keys match.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgString

data class CustomCollection(val console: String,
                            val name: String,
                            val collectionType: CollectorApp.CustomConsoleType,
                            val uuid: String) {

    companion object {
        val consoleField = "console"
        val collectionTypeField = "collectionType"
        val nameField = "name"
        val uuidField = "uuid"

        /**
         * Parse a single Json object into a CustomCollection object
         */
        fun fromJson(jsonObject: JsonObject): CustomCollection? {
            val console = jsonObject.pgString(consoleField)
            val collectionType = jsonObject.pgString(collectionTypeField)

            // A missing type becomes an empty string, so whether parsing fails depends on what
            // fromValue returns for it.
            val colType = CollectorApp.CustomConsoleType.fromValue(collectionType ?: "")
            return if (colType == null || console == null) {
                null
            } else {
                // Name and uuid are optional; if either is absent it defaults to an empty string
                // rather than failing the parse.
                CustomCollection(console, jsonObject.pgString(nameField) ?: "", colType, jsonObject.pgString(uuidField) ?: "")
            }
        }

        /**
         * Generate a JSON string containing an array of CustomCollection values
         */
        fun toJson(array: List<CustomCollection>): String {
            return JsonArray(array.map { it.mapForJson() }).toJsonString()
        }
    }

    /**
     * Returns a map suitable for JSON conversion
     */
    private fun mapForJson(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map[consoleField] = console
        map[nameField] = name
        // Stores the enum's rawValue, the same string form that fromJson hands to fromValue when
        // reading it back.
        map[collectionTypeField] = collectionType.rawValue
        map[uuidField] = uuid
        return map
    }
}
