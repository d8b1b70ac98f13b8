/*
 * Broadcasts setting changes through KDispatcher with no payload. Each notification and collector
 * app pair gets its own key.
 */
package org.sydevio.retrogamecollector.util.notificationevent

import com.solrevik.kdispatcher.KDispatcher
import com.solrevik.kdispatcher.call
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingChangeNotifier {
    enum class SettingChangedNotification {
        RequireCollectionRefresh;

        fun identifier(
            collectorApp: CollectorApp
        ): String =
            when (this) {
                // The key is the enum name followed by the app identifier, so identifier "a1"
                // gives "RequireCollectionRefresha1".
                RequireCollectionRefresh -> "$this${collectorApp.identifier}"
            }
    }

    companion object {
        fun didChange(
            notification: SettingChangedNotification,
            collectorApp: CollectorApp
        ) {
            KDispatcher.call(notification.identifier(collectorApp), null)
        }
    }
}
