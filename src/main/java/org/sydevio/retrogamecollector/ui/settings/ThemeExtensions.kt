/*
 * Maps each app theme setting to its localized display name.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences

/**
 * The when covers System, Light and Dark, and reads each name from string resources.
 */
fun Preferences.Theme.name(context: Context): String {
    return when (this) {
        Preferences.Theme.System -> context.getString(R.string.systemDefault)
        Preferences.Theme.Light -> context.getString(R.string.light)
        Preferences.Theme.Dark -> context.getString(R.string.dark)
    }
}
