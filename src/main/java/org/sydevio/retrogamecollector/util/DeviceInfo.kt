/*
 * Static device helpers. One formats the SDK level and release text with the last opened console;
 * the others compare a measured size against fixed thresholds.
 */
package org.sydevio.retrogamecollector.util

import android.os.Build
import org.sydevio.retrogamecollector.coordinator.Preferences

class DeviceInfo {
    companion object {
        fun description(): String {
            // With no stored console, the text ends in a newline followed by nothing, for example
            // "Android: 33 (13)\n".
            return androidVersion + '\n' + (Preferences.lastOpenedConsole()
                ?: "")
        }

        val androidVersion: String
            get() {
                val release = Build.VERSION.RELEASE
                val sdkVersion = Build.VERSION.SDK_INT
                return "Android: $sdkVersion ($release)"
            }

        fun isSmallDevice(measuredHeight: Int): Boolean {
            // The limit is inclusive: a height of exactly 700 counts as small.
            return measuredHeight <= 700
        }

        fun isWideDevice(measuredWidth: Int): Boolean {
            return measuredWidth >= 900
        }
    }
}
