/*
 * Maps account privacy levels to the integers used in settings requests and back again. fromInt
 * returns null for any number outside 0 to 2, such as 3.
 */
package org.sydevio.retrogamecollector.model.sync

enum class PrivacyLevel {
    Public,
    Limited,
    Hidden;

    fun associatedValue(): Int {
        return when (this) {
            Public -> 0
            Limited -> 1
            Hidden -> 2
        }
    }

    companion object {
        fun fromInt(value: Int): PrivacyLevel? {
            return values().firstOrNull { it.associatedValue() == value }
        }
    }
}
