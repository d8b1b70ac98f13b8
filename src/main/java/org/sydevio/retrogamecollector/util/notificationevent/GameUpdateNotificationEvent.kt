/*
 * Carries one game update: the game, its collector app, the collection types it was found in, and
 * whether its info changed.
 */
package org.sydevio.retrogamecollector.util.notificationevent

import java.util.ArrayList
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

data class GameUpdateNotificationEvent(
    val game: Game,
    val collectorApp: CollectorApp,
    val foundInCollections: ArrayList<CollectionType>,
    val infoUpdated: Boolean
)
