/*
 * Fetches the recently added entries for one app and turns them into display rows for the overview
 * widget. The list starts as a single loading row. The request started in init replaces that row
 * with mapped rows on success and leaves it in place on error. In both cases loading becomes false
 * and onUpdate is called. Because the request begins in the constructor, a listener assigned to
 * onUpdate hears only callbacks that fire after it is set.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.query.RecentlyAddedItem
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGRecentlyAddedRequest
import org.sydevio.retrogamecollector.util.Utils

class RecentlyAddedWidgetViewModel(val context: Context, val app: CollectorApp) {

    companion object {
        /**
         * Returns true only for the six app types listed here.
         */
        fun supported(app: CollectorApp): Boolean {
            return listOf(
                CollectorAppType.EVER,
                CollectorAppType.PS4,
                CollectorAppType.PS5,
                CollectorAppType.NSWITCH,
                CollectorAppType.XBXONE,
                CollectorAppType.AMI
            ).contains(app.appType)
        }
    }

    /**
     * item is null only for the placeholder row, which makes that row ignore taps.
     */
    data class Item(val title: String, val formattedDate: String, val imageUrl: String?, val item: RecentlyAddedItem?)

    val title = context.getString(R.string.recentlyAdded)
    var loading = true
    var onUpdate: (() -> Unit)? = null

    /**
     * Holding one placeholder means the widget shows a single "loading" row, with count 1, before
     * any response.
     */
    var items: List<Item> = listOf(
        Item(
            context.getString(R.string.loadingData),
            "",
            null,
            null
        )
    )

    init {
        // This request passes cache = true.
        NetworkCaller.call(
            pgrequest = PGRecentlyAddedRequest(app),
            client = GlobalSessionManager.httpClient,
            onResponse = {
                items = initItems(it)
                loading = false
                onUpdate?.invoke()
            },
            onError = {
                loading = false
                onUpdate?.invoke()
            },
            cache = true
        )
    }

    private fun initItems(items: List<RecentlyAddedItem>): List<Item> {
        return items.map { item ->
            Item(
                item.title,
                Utils.formattedDateFromYYYYMMDD(context, item.releaseDate, true, true) ?: "",
                "http://media.collector-app.example/${item.console}/${item.mediaId}_small@2x.jpg",
                item
            )
        }
    }
}
