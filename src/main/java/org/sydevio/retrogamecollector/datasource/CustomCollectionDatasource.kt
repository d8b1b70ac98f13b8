/*
 * Keeps the list of user-defined collections as CollectorApp entries, first from a local JSON
 * cache and later from a network request. The constructor reads the cache once, and
 * updateCustomConsoles replaces the list after fetching fresh data. A refresh writes the new JSON
 * to the cache, clears local data for each known console whose stored UUID differs, and waits for
 * all those deletions through a DispatchGroup. It then rebuilds the list, resets statistics for
 * newly added consoles and refreshes the icon and app datasources. Every exit path ends by calling
 * completion.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.CustomCollection
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGCustomCollectionsRequest
import org.sydevio.retrogamecollector.util.DispatchGroup

class CustomCollectionDatasource(context: Context) {
    companion object {
        /**
         * The constructor reads this file name and updateCustomConsoles writes to it.
         */
        val customCollectionCacheFile = "customCollections.cache"

        /**
         * Each collection becomes a non-built-in DUMMY app whose console string serves as both
         * short app id and database name, so console "abc" gives database "abc.sqlite".
         */
        fun collectorApps(collections: List<CustomCollection>, context: Context): List<CollectorApp> {
            return collections.map {
                val settings = CollectorAppSettings(
                    prefs_CELLIMAGE_X = 0,
                    prefs_CELLIMAGE_Y = 0,
                    prefs_SUBAPPNAME_A = "",
                    prefs_SUBAPPNAME_B = "",
                    prefs_SHORTAPPID = it.console,
                    prefs_SEARCHNAME = it.name,
                    prefs_SEARCHNAMEPAL = null,
                    prefs_EXCLUDEDSEARCHTERMS = "",
                    prefs_DATABASE = it.console + ".sqlite",
                    prefs_SYSTEMNAME = it.name,
                    prefs_MEDIATYPE = it.collectionType.mediaType(context),
                    prefs_MEDIATYPE_B = "",
                    prefs_MEDIADEFNAME = "XXXXXX",
                    prefs_INCRMANUAL = 0.0,
                    prefs_INCRMANUALB = 0.0,
                    prefs_INCRBOXED = 0.0,
                    prefs_INCRBOXEDB = 0.0,
                    prefs_DBCONTENTVER = 1,
                    prefs_AMAZONCATEGORY = null,
                    prefs_ContentType = CollectorAppSettings.ContentType.Game,
                    prefs_releaseYear = 9999,
                    prefs_brand = "",
                    noReleaseDates = true,
                    hasManualByDefault = it.collectionType.hasManualByDefault(),
                    noAutoDownloadCovers = true,
                    noSinglePurchaseAvailable = true
                )

                CollectorApp(
                    settings = settings,
                    builtIn = false,
                    sku = null,
                    appType = CollectorAppType.DUMMY,
                    customConsoleType = it.collectionType,
                    bundleTypes = listOf(BundleType.Full)
                )
            }
        }
    }

    /**
     * A missing cache, JSON that is not an array of objects, or any parse exception yields an
     * empty list, and entries for which fromJson returns null are dropped.
     */
    var customConsoles: List<CollectorApp> = LocalStorage.retrieve(customCollectionCacheFile)?.let {
        try {
            val json = Parser().parse(StringBuilder(it)) as? JsonArray<JsonObject>
            val customCollections = json?.mapNotNull {
                CustomCollection.fromJson(it)
            } ?: emptyList()

            collectorApps(customCollections, context)
        } catch (e: Exception) {
            emptyList()
        }
    } ?: emptyList()
        /**
         * Only updateCustomConsoles can replace the list from outside construction.
         */
        private set

    /**
     * A newly added console whose short id equals noResetSyncConsoleName keeps its statistics
     * instead of having them reset.
     */
    fun updateCustomConsoles(noResetSyncConsoleName: String? = null, context: Context, completion: () -> Unit) {
        val authInput = SyncManagerDatasource.authInput(null)

        // Without auth input nothing is fetched, and the cache and list stay as they are.
        if (authInput == null) {
            completion()
            return
        }

        NetworkCaller.call(PGCustomCollectionsRequest(authInput = authInput), GlobalSessionManager.httpClient, onResponse = { customCollections ->
            if (customCollections == null) {
                completion()

                return@call
            }

            LocalStorage.store(CustomCollection.toJson(customCollections), customCollectionCacheFile)

            val dispatchGroup = DispatchGroup()

            customCollections.forEach {
                val prevUUID = Preferences.customCollectionUUID(it.console)
                val collectorApp = customConsoles.find { app -> app.settings.prefs_SHORTAPPID == it.console }

                // The check covers only consoles that already have a stored UUID and a matching
                // entry in the current list, so a console seen for the first time skips both the
                // deletion and the UUID write.
                if (prevUUID != null && collectorApp != null) {
                    // UUID changed: drop the local collection data before refreshing
                    if (prevUUID != it.uuid) {
                        // Entering before the asynchronous delete and leaving only after the
                        // refresh list is cleared keeps notify from rebuilding the list while data
                        // is still being removed.
                        dispatchGroup.enter()
                        SessionManager.markAsNeedingRefresh(collectorApp)
                        SessionManager.collectionManager(collectorApp).delete {
                            SessionManager.clearCollectionManagersNeedingRefresh {
                                dispatchGroup.leave()
                            }
                        }
                    }

                    // The new UUID is saved right away, even while the deletion for this console
                    // is still running.
                    Preferences.setCustomCollectionUUID(it.console, it.uuid)
                }
            }

            dispatchGroup.notify {
                // The old ids are captured before replacement so that new consoles can be found.
                // With old [a, b] and new [b, c], newConsoles is [c].
                val prevConsoleNames = customConsoles.map { app -> app.settings.prefs_SHORTAPPID }
                customConsoles = collectorApps(customCollections, context)
                val newConsoles = customConsoles.filter { app -> !prevConsoleNames.contains(app.settings.prefs_SHORTAPPID) }

                newConsoles.forEach {
                    if (noResetSyncConsoleName != it.settings.prefs_SHORTAPPID) {
                        SessionManager.collectionManager(it).resetStatistics()
                    }
                }

                // The icon cache and the app list are refreshed only after customConsoles holds
                // the new entries, so both see the updated set.
                GlobalSessionManager.appIconDatasource.resetCustomCollectionCache()
                CollectorAppDatasource.update()

                completion()
            }
        }, onError = {
            completion()
        })
    }
}
