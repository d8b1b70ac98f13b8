/*
 * Tracks which console is in use and owns every per-console CollectionManager, keyed by console
 * identifier and created on first request. Every read and write of the manager map and the refresh
 * set goes through the dataRetrievalThread lock. Stopping managers happens outside that lock, so a
 * slow stop does not block other callers. A session runs from setupWith to endCollectorAppSession.
 * The image cache follows the session, whereas the managers, network cache and widget caches
 * outlive it unless the end is asked to clear all caches. Refreshing takes two steps:
 * markAsNeedingRefresh records an identifier, and clearCollectionManagersNeedingRefresh later
 * removes and stops those managers.
 */
package org.sydevio.retrogamecollector.coordinator

import android.content.Context
import android.os.Handler
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.CustomCollectionDatasource
import org.sydevio.retrogamecollector.datasource.DBHandler
import org.sydevio.retrogamecollector.datasource.ImageCache
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.more.CollectionValueCalculator
import org.sydevio.retrogamecollector.util.DispatchGroup
import org.sydevio.retrogamecollector.util.ExpiringContent

/**
 * Holds one CollectionManager (database, sync manager) per console for the life of the process,
 * the console whose screens are open (the session), and the caches that belong to it.
 */
object SessionManager {
    /**
     * Widget view models expire after 3600 seconds, one hour.
     */
    private const val widgetCacheSeconds = 3600L

    private val collectionManagers = HashMap<String, CollectionManager>()
    /**
     * This is a set, so marking the same console twice still drops its manager only once.
     */
    private val collectionManagersNeedingRefresh = HashSet<String>()

    /**
     * The console of the open session; null between sessions.
     */
    var lastUsedCollectorApp: CollectorApp? = null
        private set

    /**
     * Lock for creating and dropping collection managers, which happens on the main thread and on
     * background threads alike.
     */
    val dataRetrievalThread = Thread()

    val customCollectionDatasource by lazy { CustomCollectionDatasource(CollectorApplication.appContext()) }

    // Raw replies by request URL, for calls made with cache = true
    val networkCache = HashMap<String, ExpiringContent<String>>()

    // Overview widget view models, reused while the overview is rebuilt
    val gameSpotlightCache = ExpiringContent<Any>(null, widgetCacheSeconds)
    val rgdWidgetCache = ExpiringContent<Any>(null, widgetCacheSeconds)
    val marketWidgetCache = ExpiringContent<Any>(null, widgetCacheSeconds)
    val auctionWatchWidgetCache = ExpiringContent<Any>(null, widgetCacheSeconds)

    // Cover images of the session's console
    private var imageCache = ImageCache()

    fun imageCache(): ImageCache? = imageCache

    fun sessionActive(): Boolean = lastUsedCollectorApp != null

    fun collectionManagerNoCreate(collector: CollectorApp): CollectionManager? =
        synchronized(dataRetrievalThread) { collectionManagers[collector.identifier] }

    /**
     * getOrPut runs under the lock, so two threads asking for the same console at once get the
     * same manager instead of opening its database twice.
     */
    fun collectionManager(collector: CollectorApp): CollectionManager = synchronized(dataRetrievalThread) {
        collectionManagers.getOrPut(collector.identifier) {
            CollectionManager(collector, DBHandler(collector.settings.prefs_DATABASE, collector))
        }
    }

    fun syncManager(app: CollectorApp): SyncManager = collectionManager(app).syncManager

    /**
     * Opens the databases of every console at start, so content updates and totals run for all of
     * them.
     */
    fun setupCollectionManagers(collectorApps: List<CollectorApp>) {
        collectorApps.forEach { collectionManager(it) }
    }

    /**
     * Starts the session for a console. It is set before its manager is made, so a new manager
     * fetches content after the short delay.
     */
    fun setupWith(collectorApp: CollectorApp, onReady: () -> Unit) {
        // The cover cache is replaced only when the console changes. Reopening the same console
        // keeps the covers already loaded.
        if (lastUsedCollectorApp?.identifier != collectorApp.identifier) {
            imageCache = ImageCache()
        }
        lastUsedCollectorApp = collectorApp
        collectionManager(collectorApp)
        onReady()
    }

    /**
     * Ends the session. With clearAllCaches every manager is closed too, so the databases are
     * read again on the next start (after a restore or reset).
     */
    fun endCollectorAppSession(clearAllCaches: Boolean = false) {
        lastUsedCollectorApp = null
        imageCache = ImageCache()

        if (clearAllCaches) {
            // The map is copied and emptied inside the lock, and the managers are stopped after
            // it. A later collectionManager call therefore opens a fresh manager instead of
            // returning one that is being stopped.
            val managers = synchronized(dataRetrievalThread) {
                collectionManagers.values.toList().also { collectionManagers.clear() }
            }
            managers.forEach { stop(it) {} }
            // Without clearAllCaches, the network and widget caches are kept across sessions.
            networkCache.clear()
            listOf(gameSpotlightCache, rgdWidgetCache, marketWidgetCache, auctionWatchWidgetCache).forEach {
                it.content = null
            }
        }
    }

    /**
     * The console's manager is dropped at the next clearCollectionManagersNeedingRefresh, so its
     * data is loaded anew from the database.
     */
    fun markAsNeedingRefresh(app: CollectorApp) {
        synchronized(dataRetrievalThread) { collectionManagersNeedingRefresh.add(app.identifier) }
    }

    fun clearCollectionManagersNeedingRefresh(onCompletion: () -> Unit = {}) {
        val managers = synchronized(dataRetrievalThread) {
            // Identifiers without a live manager are dropped by mapNotNull. The set is empty
            // afterwards either way.
            val ids = collectionManagersNeedingRefresh.toList()
            collectionManagersNeedingRefresh.clear()
            ids.mapNotNull { collectionManagers.remove(it) }
        }

        val group = DispatchGroup()
        // Each stop enters the group and leaves it on completion, so onCompletion waits until
        // every dropped manager has finished stopping.
        managers.forEach {
            group.enter()
            stop(it) { group.leave() }
        }
        group.notify(onCompletion)
    }

    /**
     * Fetches content (prices, lists) for every available console, where due or when forced, then
     * recalculates each console's totals. The completion runs on the main thread.
     */
    fun updateAllContentAndTotals(context: Context, force: Boolean, onCompletion: () -> Unit) {
        val group = DispatchGroup()
        CollectorAppDatasource.availableApps().forEach { app ->
            group.enter()
            // A console leaves the group only after its totals are recalculated. The completion
            // therefore waits for both the fetch and the totals of every console.
            collectionManager(app).fetchAndUpdateContent(force) {
                CollectionValueCalculator.updateTotals(app) { group.leave() }
            }
        }
        // Posting to the context's main looper puts onCompletion on the main thread, whatever
        // thread the group notifies on.
        group.notify { Handler(context.mainLooper).post(onCompletion) }
    }

    private fun stop(manager: CollectionManager, onCompletion: () -> Unit) {
        // The sync manager is stopped first, then the manager itself, whose completion is passed
        // on to the caller.
        manager.syncManager.stop()
        manager.stop(onCompletion)
    }
}
