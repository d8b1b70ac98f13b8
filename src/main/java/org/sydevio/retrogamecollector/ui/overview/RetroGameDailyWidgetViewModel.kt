/*
 * Loads the latest Retro Game Daily articles and maps each one to an icon glyph and a title row.
 * The list starts with one globe-icon loading row. The request started in init replaces it on
 * success and keeps it on error. In both cases loading becomes false and any onUpdate listener
 * already assigned is called.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.RGDArticle
import org.sydevio.retrogamecollector.model.RGDContentType
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGLatestRGDArticlesRequest
import org.sydevio.retrogamecollector.util.stripTags

class RetroGameDailyWidgetViewModel(val context: Context) {

    data class Item(val icon: String, val text: String, val imageUrl: String?)

    val title = context.getString(R.string.retroGameDaily)
    var loading = true
    var onUpdate: (() -> Unit)? = null

    /**
     * The placeholder keeps the list non-empty, so the widget shows one loading row until a
     * response arrives.
     */
    var items: List<Item> = listOf(
        Item(
            context.getString(R.string.iconGlobe),
            context.getString(R.string.loadingData),
            null
        )
    )

    init {
        // Unlike the recently added request, no cache argument is passed here.
        NetworkCaller.call(
            pgrequest = PGLatestRGDArticlesRequest(),
            client = GlobalSessionManager.httpClient,
            onResponse = {
                items = initItems(it)
                loading = false
                onUpdate?.invoke()
            },
            onError = {
                loading = false
                onUpdate?.invoke()
            }
        )
    }

    /**
     * Picks the icon by content type: Youtube gets the video icon, while Feed and a null type both
     * get the article icon, so articles without a type still show one. Titles pass through
     * stripTags before display.
     */
    private fun initItems(items: List<RGDArticle>): List<Item> {
        return items.map { item ->
            Item(
                when(item.contentType) {
                    RGDContentType.Youtube -> context.getString(R.string.iconVideo)
                    RGDContentType.Feed -> context.getString(R.string.iconArticle)
                    null -> context.getString(R.string.iconArticle)
                },
                item.title.stripTags(),
                item.imageUrl
            )
        }
    }
}
