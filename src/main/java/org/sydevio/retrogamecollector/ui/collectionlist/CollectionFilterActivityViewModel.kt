/*
 * Builds the rows of a filter form from a CollectionFilter and writes each edit the user makes
 * back into that same filter. The init block turns the filtered formTypes list into formElements,
 * and formElements and formTypes stay aligned by position. didUpdate uses that position to find
 * which option changed. The publisher, list, series and exclude-list buttons do not pick anything
 * themselves: they call onRequestPublisher or onRequestListId, and the caller reports the pick
 * back through didSelectPublisher or didSelectList. The last picks are kept apart from the filter,
 * so a toggle can switch a criterion off and on without losing the chosen value, and
 * updateSelections shows those picks in the section headers.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import com.seldato.kformmaster.model.FormHeader
import com.seldato.kformmaster.model.FormSliderElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.query.MasterListTag

/**
 * Every edit goes into the filter object itself. When sourceFilter is passed, the caller's own
 * instance is changed and no copy is made; when it is null, a fresh CollectionFilter is used.
 */
class CollectionFilterActivityViewModel(val context: Context, val collectorApp: CollectorApp, collectionType: CollectionType, sourceFilter: CollectionFilter?, val onRequestPublisher: () -> Unit, val onRequestListId: (Boolean, List<String>) -> Unit) {
    /**
     * Each kind of row the form can show; Header values become section titles and have no
     * behaviour in didUpdate.
     */
    private enum class FilterOption {
        Duplicates, ForSale, BoxesOnly, BoxesMissingGame, ManualsOnly, HeaderRarity, ToggleRarity, Rarity, HeaderPublisher, TogglePublisher, Publisher, HeaderList, ToggleList, List, HeaderInverseList, ToggleInverseList, InverseList, Series
    }
    /**
     * True only when the collection has at least one list tagged SERIES; it decides whether the
     * Series row exists and how lists(null) filters.
     */
    private val showSeries = SessionManager.collectionManager(collectorApp).lists.any{it.tag == MasterListTag.SERIES}
    /**
     * These three rows are dropped together when hideExtendedVariants is true.
     */
    private val extendedFormTypes = listOf(FilterOption.BoxesOnly, FilterOption.ManualsOnly, FilterOption.BoxesMissingGame)
    /**
     * Magazine and Card content types hide the box and manual rows; every other content type keeps
     * them.
     */
    private val hideExtendedVariants = collectorApp.settings.prefs_ContentType == CollectorAppSettings.ContentType.Magazine || collectorApp.settings.prefs_ContentType == CollectorAppSettings.ContentType.Card
    /**
     * The rows shown, in this order; each element's id is its position in this list.
     */
    private val formTypes = listOf(
            FilterOption.Duplicates,
            FilterOption.ForSale,
            FilterOption.BoxesOnly,
            FilterOption.ManualsOnly,
            FilterOption.BoxesMissingGame,
            FilterOption.HeaderRarity,
            FilterOption.ToggleRarity,
            FilterOption.Rarity,
            FilterOption.HeaderPublisher,
            FilterOption.TogglePublisher,
            FilterOption.Publisher,
            FilterOption.HeaderList,
            FilterOption.ToggleList,
            FilterOption.List,
            FilterOption.Series,
            FilterOption.HeaderInverseList,
            FilterOption.ToggleInverseList,
            FilterOption.InverseList
    ).filter{it!= FilterOption.Series || showSeries}.filter{!(hideExtendedVariants && extendedFormTypes.contains(it))}
    val headerTitle = context.getString(R.string.filter)
    val headerDescription = context.getString(R.string.filterDescription)
    val headerIcon = IconDrawable(context, FontAwesomeIcons.fa_filter)
            .colorRes(R.color.clouds)
            .actionBarSize()
    val headerRightButtonTitle = context.getString(R.string.save)
    val publisherChooserTitle = context.getString(R.string.selectPublisher)
    val listsChooserTitle = context.getString(R.string.selectList)
    /**
     * The toggles and sliders built in init take their starting values from this filter.
     */
    val filter = sourceFilter ?: CollectionFilter()
    /**
     * These hold the most recent picks, even while their toggle is off, so that switching a toggle
     * on again restores the pick; they start from whatever the incoming filter already held.
     */
    private var lastSelectedPublisher = filter.publisher
    private var lastSelectedListId = filter.listId
    private var lastSelectedInverseListId = filter.inverseListId
    /**
     * Sorted here once, so the index that didSelectPublisher receives refers to this exact order.
     */
    val publishers: List<String> = SessionManager.collectionManager(collectorApp).publishers().sorted()
    /**
     * The lists last offered through onRequestListId; didSelectList turns the returned index back
     * into a list through this field, so it must be the same list whose names were sent out.
     */
    private var selectableLists : List<GameList>? = null
    /**
     * With a null tag and no series lists, every list is returned. Once series lists exist, a null
     * tag returns only untagged lists, which keeps series lists out of the plain List and
     * exclude-list pickers.
     */
    private fun lists(tag: MasterListTag?) : List<GameList>
    {
        if(tag == null && !showSeries)
        {
            return SessionManager.collectionManager(collectorApp).lists
        }
        return SessionManager.collectionManager(collectorApp).lists.filter{it.tag == tag}
    }
    /**
     * Each element's position matches the position of its option in formTypes; didUpdate and
     * updateSelections depend on that alignment.
     */
    val formElements: List<BaseFormElement<*>>

    init {
        // Each element is given its index in formTypes as its id; FormHeader rows get no id.
        formElements = formTypes.map { when (it) {
            FilterOption.Duplicates -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.onlyShowDuplicates))
                    value = filter.duplicatesOnly
                }
            }
            FilterOption.BoxesOnly -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.onlyShowWithoutBox))
                    value = filter.gamesWithoutBoxesOnly
                }
            }
            FilterOption.BoxesMissingGame -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.onlyShowWithOnlyBox))
                    value = filter.gamesThatOnlyHaveTheBox
                }
            }
            FilterOption.ManualsOnly -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.onlyShowWithoutManual))
                    value = filter.gamesWithoutManualsOnly
                }
            }
            FilterOption.ForSale -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.onlyShowForSale))
                    value = filter.forSaleOnly
                }
            }
            FilterOption.HeaderRarity -> {
                FormHeader().apply {
                    title = context.getString(R.string.rarity)
                }
            }
            FilterOption.Rarity -> {
                FormSliderElement(formTypes.indexOf(it)).apply {
                    // The slider covers 0 to 12 in 12 steps, so each step moves the value by one.
                    // A filter with no minimum rarity starts the slider at 1.
                    min = 0
                    max = 12
                    steps = 12
                    value = filter.minimumRarity ?: 1
                    setTitle(context.getString(R.string.minimumRarityDescriptionNoSuffix))
                }
            }
            FilterOption.ToggleRarity -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.filterByRarity))
                    // The toggle starts on only when the filter already has a minimum rarity; the
                    // slider's own value is used only while this toggle is on.
                    value = filter.minimumRarity != null
                }
            }
            FilterOption.HeaderPublisher -> {
                FormHeader().apply {
                    title = context.getString(R.string.publisher)
                }
            }
            // A tap on this button only triggers a picker request in didUpdate, and its text never
            // changes.
            FilterOption.Publisher -> {
                FormButtonElement(formTypes.indexOf(it)).apply {
                    value = context.getString(R.string.setPublisher)
                }
            }
            FilterOption.TogglePublisher -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.filterByPublisher))
                    value = filter.publisher != null
                }
            }
            FilterOption.HeaderList -> {
                FormHeader().apply {
                    title = context.getString(R.string.list)
                }
            }
            FilterOption.List -> {
                FormButtonElement(formTypes.indexOf(it)).apply {
                    value = context.getString(R.string.setList)
                }
            }
            FilterOption.ToggleList -> {
                // The flag is read before apply, because inside apply the name value refers to the
                // element's own property, which is why this.value is needed.
                val value = filter.listId != null
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.filterByList))
                    this.value = value
                }
            }
            FilterOption.HeaderInverseList -> {
                FormHeader().apply {
                    title = context.getString(R.string.excludeList)
                }
            }
            FilterOption.InverseList -> {
                FormButtonElement(formTypes.indexOf(it)).apply {
                    value = context.getString(R.string.setList)
                }
            }
            FilterOption.ToggleInverseList -> {
                val value = filter.inverseListId != null
                FormSwitchElement<Boolean>(formTypes.indexOf(it)).apply {
                    offValue = false
                    onValue = true
                    setTitle(context.getString(R.string.filterByInverseList))
                    this.value = value
                }
            }
            // A series pick is sent back as a normal (non-inverse) list pick, so it shares
            // lastSelectedListId and the ToggleList switch with the List row.
            FilterOption.Series -> {
                FormButtonElement(formTypes.indexOf(it)).apply {
                    value = context.getString(R.string.selectSeries)
                }
            }
        }
        }
        // This must run after formElements is assigned, because it writes into the header elements
        // so they show the starting picks.
        updateSelections()
    }

    /**
     * Called when any element changes or a button is tapped. The element is found by identity in
     * formElements, and its option is read from the same position in formTypes.
     */
    fun didUpdate(formElement: BaseFormElement<*>) {
        val index = formElements.indexOf(formElement)
        when (formTypes[index]) {
            FilterOption.Duplicates -> {
                // A value that is null or not a Boolean counts as false.
                filter.duplicatesOnly = (formElement.value as? Boolean)?:false
            }
            FilterOption.BoxesOnly -> {
                filter.gamesWithoutBoxesOnly = (formElement.value as? Boolean)?:false
            }
            FilterOption.BoxesMissingGame -> {
                filter.gamesThatOnlyHaveTheBox = (formElement.value as? Boolean)?:false
            }
            FilterOption.ManualsOnly -> {
                filter.gamesWithoutManualsOnly = (formElement.value as? Boolean)?:false
            }
            FilterOption.ForSale -> {
                filter.forSaleOnly = (formElement.value as? Boolean)?:false
            }
            // Switching on copies the slider's current value, for example 1 on a fresh filter,
            // into minimumRarity; switching off clears it.
            FilterOption.ToggleRarity -> {
                if ((formElement.value as? Boolean)?:false) {
                    val minRarity = formElements[formTypes.indexOf(FilterOption.Rarity)].value as? Int
                    filter.minimumRarity = minRarity
                } else {
                    filter.minimumRarity = null
                }
            }
            // Slider moves are ignored while the rarity toggle is off, so minimumRarity stays null
            // until the toggle is switched on.
            FilterOption.Rarity -> {
                val shouldUseRarity = (formElements[formTypes.indexOf(FilterOption.ToggleRarity)].value as? Boolean)?:false
                if (!shouldUseRarity) {
                    return
                }
                filter.minimumRarity = formElement.value as? Int
            }
            FilterOption.Publisher -> {
                onRequestPublisher()
            }
            // Switching on applies lastSelectedPublisher. If no publisher has been picked yet,
            // that value is null and the filter stays unrestricted by publisher.
            FilterOption.TogglePublisher -> {
                if ((formElement.value as? Boolean)?:false) {
                    filter.publisher = lastSelectedPublisher
                } else {
                    filter.publisher = null
                }
                updateSelections()
            }
            FilterOption.List -> {
                // The list is stored before the request goes out, so the index that later comes
                // back to didSelectList matches these names.
                selectableLists = lists(null)
                onRequestListId(false, selectableLists!!.map{it.name})
            }
            FilterOption.ToggleList -> {
                if ((formElement.value as? Boolean)?:false) {
                    filter.listId = lastSelectedListId
                } else {
                    filter.listId = null
                }
                updateSelections()
            }
            FilterOption.Series -> {
                selectableLists = lists(MasterListTag.SERIES)
                onRequestListId(false, selectableLists!!.map{it.name})
            }
            // The true flag marks the pick as one for the exclude list when it comes back through
            // didSelectList.
            FilterOption.InverseList -> {
                selectableLists = lists(null)
                onRequestListId(true, selectableLists!!.map{it.name})
            }
            FilterOption.ToggleInverseList -> {
                if ((formElement.value as? Boolean)?:false) {
                    filter.inverseListId = lastSelectedInverseListId
                } else {
                    filter.inverseListId = null
                }
                updateSelections()
            }
            // Header rows have no value to store.
            FilterOption.HeaderRarity -> {}
            FilterOption.HeaderList -> {}
            FilterOption.HeaderInverseList -> {}
            FilterOption.HeaderPublisher -> {}
        }
    }

    /**
     * The index must be valid for the sorted publishers list. The pick is always remembered, but
     * it reaches the filter only while the publisher toggle is on.
     */
    fun didSelectPublisher(index: Int) {
        lastSelectedPublisher = publishers[index]
        val value = formElements[formTypes.indexOf(FilterOption.TogglePublisher)].value
        // The element value is untyped, so it is compared with true rather than cast.
        if (value == true) {
            filter.publisher = lastSelectedPublisher
        }
        updateSelections()
    }

    /**
     * If no list request has been made yet, selectableLists is null and the pick is ignored.
     * Otherwise the index is read against the list stored by the last request, and inverse chooses
     * between the exclude-list and include-list fields.
     */
    fun didSelectList(index: Int, inverse: Boolean) {
        selectableLists?.let {
            val list = it[index]
            if (inverse) {
                lastSelectedInverseListId = list.listId
                val value = formElements[formTypes.indexOf(FilterOption.ToggleInverseList)].value
                if (value == true) {
                    filter.inverseListId = list.listId
                }
            } else {
                lastSelectedListId = list.listId
                val value = formElements[formTypes.indexOf(FilterOption.ToggleList)].value
                if (value == true) {
                    filter.listId = list.listId
                }
            }
            updateSelections()
        }
    }

    /**
     * Rebuilds the publisher, list and exclude-list header titles from the last picks, whatever
     * the toggles say. For example, after picking a publisher named X, the publisher header reads
     * as the publisher label followed by " (X)".
     */
    private fun updateSelections() {
        val publisherText = context.getString(R.string.publisher) + if (lastSelectedPublisher != null) { " (${lastSelectedPublisher})"} else {""}
        formElements[formTypes.indexOf(FilterOption.HeaderPublisher)].title = publisherText

        val lists = SessionManager.collectionManager(collectorApp).lists
        // An id that matches no current list, or a null id, gives no name, and the header then
        // shows just its label.
        val listName = lists.firstOrNull { it.listId == lastSelectedListId }?.name
        val listText = context.getString(R.string.list) + if (listName != null) { " (${listName})" } else {""}
        formElements[formTypes.indexOf(FilterOption.HeaderList)].title = listText

        val inverseListName = lists.firstOrNull { it.listId == lastSelectedInverseListId }?.name
        val inverseListText = context.getString(R.string.excludeList) + if (inverseListName != null) { " (${inverseListName})" } else {""}
        formElements[formTypes.indexOf(FilterOption.HeaderInverseList)].title = inverseListText
    }
}
