/*
 * Runs an online lookup. It picks a data source from the search type, starts searches on it and
 * turns the results into the cell list the adapter shows. Each search first republishes the
 * previous results under a searching row, then starts the source. The source's callback stores the
 * new results and rebuilds the cells, keeping the searching row until the source reports that the
 * search is finished. Listeners hear about each rebuild through onUpdate and then read cellTypes.
 */
package org.sydevio.retrogamecollector.ui.lookup

import android.content.Context
import android.graphics.drawable.Drawable

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.LookupDatasource
import org.sydevio.retrogamecollector.datasource.lookup.BookLookupDatasource
import org.sydevio.retrogamecollector.datasource.lookup.MovieLookupDatasource

class LookupViewModel(val searchType: SearchType, val context: Context) {

  sealed class CellType {
    class SearchingIndicator : CellType()

    class SearchResult(val viewModel: LookupResultCellViewModel) : CellType()

    fun viewType() = when (this) {
      is SearchingIndicator -> searchingIndicator
      is SearchResult -> searchResult
    }

    companion object {
      /**
       * These ids double as RecyclerView view types, so they must stay distinct.
       */
      val searchResult = 0
      val searchingIndicator = 1
    }
  }

  enum class SearchType {
    Books,
    Movies;

    fun newDatasource(context: Context): LookupDatasource = when (this) {
      Books -> BookLookupDatasource.datasource(context)
      Movies -> MovieLookupDatasource.datasource(context)
    }

    fun icon() = when (this) {
      Books -> FontAwesomeIcons.fa_book
      Movies -> FontAwesomeIcons.fa_video_camera
    }
  }

  private val datasource = searchType.newDatasource(context)

  val title: String = context.getString(R.string.onlineLookup)

  var onUpdate: ((didFinishSearch: Boolean) -> Unit)? = null

  var cellTypes: List<CellType> = emptyList()

  private var lastResults: List<LookupDatasource.Result>? = null

  init {
    // The stored results are shown again while the next search is still running.
    datasource.onReceiveResult = { results, didFinishSearch ->
      lastResults = results
      updateContent(results, didFinishSearch)
    }
  }

  fun icon(): Drawable? = IconDrawable(context, searchType.icon())
    .colorRes(R.color.clouds)
    .actionBarSize()

  fun attribution(): LookupDatasource.Attribution = datasource.attribution

  fun headerDescription(): String = datasource.searchInfo

  @Synchronized
  fun search(searchTerm: String?) {
    // For example, if the previous search returned 3 results, the list becomes the searching row
    // plus those 3, so 4 rows, until the source answers.
    updateContent(results = lastResults ?: listOf(), didFinishSearch = false)
    datasource.executeSearch(searchTerm)
  }

  @Synchronized
  private fun updateContent(results: List<LookupDatasource.Result>, didFinishSearch: Boolean) {
    // The searching row always comes first, above the results.
    cellTypes = mutableListOf<CellType>().apply {
      if (!didFinishSearch) add(CellType.SearchingIndicator())
    }.plus(results.map {
      CellType.SearchResult(LookupResultCellViewModel(it))
    })

    onUpdate?.invoke(didFinishSearch)
  }
}
