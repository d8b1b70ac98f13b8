/*
 * Debounces lookups: each executeSearch call stores its text as the active one and posts a 700 ms
 * delayed task. The provider is only queried if no newer text arrived during the wait. Results
 * arriving after a newer search started are dropped. Otherwise they reach onReceiveResult, with a
 * null provider result turned into an empty list.
 */
package org.sydevio.retrogamecollector.datasource

import android.os.Handler
import com.joanzapata.iconify.fonts.FontAwesomeIcons

class LookupDatasource(val attribution: Attribution, val searchInfo: String, val provider: LookupDatasourceProvider) {

    // MARK: - Helper classes

    data class Attribution(val text: String, val link: String)

    enum class InfoItemType {
        Publisher, ReleaseDate;

        fun icon(): FontAwesomeIcons {
            return when (this) {
                Publisher -> FontAwesomeIcons.fa_user
                ReleaseDate -> FontAwesomeIcons.fa_calendar
            }
        }
    }

    data class InfoItem(val infoItemType: InfoItemType, val text: String)

    data class Result(val imageUrl: String?,
                      val largeImageUrl: String?,
                      val title: String,
                      val infoItems: List<InfoItem>,
                      val largeDescription: String?)

    // MARK: - Member

    private var activeSearchText: String? = null
	var onReceiveResult: ((List<LookupDatasource.Result>, Boolean) -> Unit)? = null

    // MARK: - Search action

    fun executeSearch(searchText: String?) {
        // Passing null still overwrites the active text, so any search posted earlier fails its
        // check and is cancelled without a replacement.
        activeSearchText = searchText

        if (searchText == null) {
            return
        }
        // The no-argument Handler binds to the calling thread's Looper, so executeSearch must run
        // on a Looper thread such as the main thread, where the delayed block then runs.
        val handler = Handler()
        handler.postDelayed({
            if (activeSearchText != searchText) return@postDelayed
            provider.doSearch(searchText = searchText) { rawResults ->
                if (activeSearchText != searchText) return@doSearch
				onReceiveResult?.invoke(rawResults ?: listOf(), activeSearchText == searchText)
            }}, 700)
    }
}
