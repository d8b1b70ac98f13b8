/*
 * Lists the optional app features with integer ids and decides whether each one is available; only
 * BarcodeScanning depends on a user preference, and the others are always on.
 */
package org.sydevio.retrogamecollector.util

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences

class FeatureFlags {
    enum class Feature(val rawValue: Int) {
        Wiki(1),
        Hardware (2),
        BarcodeScanning(3);

        /**
         * Builds the id lookup from every constant, so Feature.fromValue(3) gives BarcodeScanning
         * and an unknown id gives null.
         */
        companion object: EnumCompanion<Int, Feature>(values().associateBy { it.rawValue })

        // If feature is allowed generic, created with certain condition and used by user
        fun userExperiment() : Boolean {
            // These when expressions name each constant without an else branch, so adding a
            // feature fails to compile until every one of them is updated.
            return when(this) {
                Wiki -> false
                Hardware -> false
                BarcodeScanning -> true
            }
        }

        fun userExperimentDescription(context: Context) : String? {
            return when(this) {
                Wiki -> null
                Hardware -> context.getString(R.string.experimentHardwareDescription)
                BarcodeScanning -> context.getString(R.string.barcodeScanner)
            }
        }
    }

    companion object {
        fun isAvailable(feature: Feature) : Boolean {
            return when (feature) {
                Feature.Wiki -> true
                Feature.Hardware -> true
                Feature.BarcodeScanning -> Preferences.userExperimentAvailable(Feature.BarcodeScanning)
            }
        }
    }
}
