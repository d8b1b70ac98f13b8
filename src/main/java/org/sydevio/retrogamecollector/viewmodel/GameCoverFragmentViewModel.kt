/*
 * Presents the covers of one game through CoversDatasource, keeping a selected index that the
 * cover queries and actions read. didSelectNext cycles that index, while deleting a custom cover
 * or making it primary resets it to 0. selectedCover downloads asynchronously, and a flag ensures
 * only one download runs at a time. The tag list is the supplied region tags plus tags for the
 * regions the game has.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.graphics.drawable.Drawable
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.ui.components.TagView

class GameCoverFragmentViewModel(
    private val game: Game,
    val collectorApp: CollectorApp,
    private val regionTags: List<TagView.Config>
) {

    private var dataSource: CoversDatasource = CoversDatasource(game, collectorApp)

    var showLoadingIndicator = true
    var tags: List<TagView.Config> = listOf()

    /**
     * Kept within 0 until coversCount minus 1 by didSelectNext, and reset to 0 after any change
     * that reorders or removes covers.
     */
    private var selectedIndex = 0
    private var retrievingCover = false

    init {
        updateTags()
    }

    fun updateTags() {
        // GameRegion.Default is never tagged. Each other region the game has adds one Secondary
        // tag after the supplied regionTags.
        tags = regionTags + GameRegion.values()
            .filter { it != GameRegion.Default && game.has(it) }
            .map { TagView.Config(it.name, TagView.TagType.Secondary) }
    }

    fun indicatorText(): String {
        return "${selectedIndex + 1}/${dataSource.coversCount()}"
    }

    @Suppress("RedundantNullableReturnType")
    fun baseCover(): Drawable? {
        return dataSource.coverNoDownloadAt(selectedIndex, FileManager.Size.Regular)
    }

    fun selectedCover(onReady: (Drawable?) -> Unit) {
        // A call made while a download is still pending returns at once, and its onReady is never
        // invoked.
        if (retrievingCover) {
            return
        }

        showLoadingIndicator = true
        retrievingCover = true

        dataSource.coverAt(selectedIndex, FileManager.Size.Regular, true) {
            showLoadingIndicator = false
            // A null cover is replaced by the default cover, so callers receive a drawable even
            // when the download finds nothing.
            onReady(it ?: FileManager.defaultCover())
            retrievingCover = false
        }
    }

    fun primaryThumbnail(): Drawable? {
        return dataSource.coverNoDownloadAt(0, FileManager.Size.Thumbnail) ?: FileManager.defaultCover()
    }

    fun didSelectNext(): ActionType {
        val coversCount = dataSource.coversCount()
        // A single cover cannot be cycled, so the user is asked for a photo instead.
        if (coversCount == 1) return ActionType.RequestPhoto
        selectedIndex += 1
        // Wraps around: with 3 covers, index 2 becomes 3, which is past 2, so it returns to 0.
        if (selectedIndex > coversCount - 1) {
            selectedIndex = 0
        }
        return ActionType.Update
    }

    fun actionForCoverMenu(): ActionType {
        return if (dataSource.hasCustomCover()) {
            ActionType.CoverOptions
        } else {
            ActionType.RequestPhoto
        }
    }

    fun didAddNewCover(path: String) {
        dataSource.addCustomCover(path)
    }

    fun didRequestCoverDeletion() {
        dataSource.deleteCustomCover(selectedIndex)
        // The old index may now be out of range, so selection returns to the first cover.
        selectedIndex = 0
    }

    fun hasCustomCover(): Boolean {
        return dataSource.hasCustomCover()
    }

    fun allowExport(): Boolean {
        return shouldShowCustomCoverOptions()
    }

    fun shouldShowCustomCoverOptions(): Boolean {
        return dataSource.isCustomCoverAt(selectedIndex)
    }

    fun shouldShowSetAsMainCoverOption(): Boolean {
        // The cover at index 0 does not get this option.
        return shouldShowCustomCoverOptions() && selectedIndex > 0
    }

    fun didRequestMakePrimaryCover() {
        dataSource.setPrimaryCustomCover(selectedIndex)
        selectedIndex = 0
    }

    enum class ActionType {
        Update,
        RequestPhoto,
        CoverOptions
    }
}
