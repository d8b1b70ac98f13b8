/*
 * Keeps a working copy of a collection filter and exposes five of its Boolean flags as switch form
 * elements. formTypes fixes the order of the switches, and formElements is built from it once at
 * construction, with each switch seeded from the copy's current flag. When the form reports a
 * change, didUpdate finds the element's position in formElements, maps that position back to
 * formTypes and writes the switch value into the matching flag. Because the copy is made up front,
 * the caller's filter stays untouched until the activity hands this copy back.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Context

import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectionFilter

class GlobalFilterViewModel(originalFilter: CollectionFilter, private val context: Context) {
    val filter = originalFilter.copy()


    /**
     * The order of this list, not the declaration order of FilterOption, sets the on-screen order
     * and each switch's id. didUpdate relies on formElements keeping exactly this order.
     */
    private val formTypes = listOf (
        FilterOption.Duplicates,
        FilterOption.ForSale,
        FilterOption.BoxesOnly,
        FilterOption.ManualsOnly,
        FilterOption.BoxesMissingGame
    )

    val formElements: List<BaseFormElement<*>> = formTypes.map { formType ->
        when (formType) {
            FilterOption.Duplicates -> {
                // The id is the option's position in formTypes. For example, Duplicates gets 0 and
                // BoxesMissingGame gets 4.
                FormSwitchElement<Boolean>(formTypes.indexOf(formType)).apply {
                    offValue = false
                    onValue = true
                    title = context.getString(R.string.onlyShowDuplicates)
                    value = filter.duplicatesOnly
                }
            }
            FilterOption.ForSale -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(formType)).apply {
                    offValue = false
                    onValue = true
                    title = context.getString(R.string.onlyShowForSale)
                    value = filter.forSaleOnly
                }
            }
            FilterOption.BoxesOnly -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(formType)).apply {
                    offValue = false
                    onValue = true
                    title = context.getString(R.string.onlyShowWithoutBox)
                    value = filter.gamesWithoutBoxesOnly
                }
            }
            FilterOption.ManualsOnly -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(formType)).apply {
                    offValue = false
                    onValue = true
                    title = context.getString(R.string.onlyShowWithoutManual)
                    value = filter.gamesWithoutManualsOnly
                }
            }
            FilterOption.BoxesMissingGame -> {
                FormSwitchElement<Boolean>(formTypes.indexOf(formType)).apply {
                    offValue = false
                    onValue = true
                    title = context.getString(R.string.onlyShowWithOnlyBox)
                    value = filter.gamesThatOnlyHaveTheBox
                }
            }
        }
    }

    fun didUpdate(formElement: BaseFormElement<*>) {
        // Matches by position. The element for the third switch sits at index 2 of formElements,
        // and index 2 of formTypes is BoxesOnly.
        val itemType = formTypes[formElements.indexOf(formElement)]

        when (itemType) {
            // A value that is null or is not a Boolean sets the flag to false.
            FilterOption.Duplicates -> filter.duplicatesOnly = (formElement.value as? Boolean) ?: false
            FilterOption.ForSale -> filter.forSaleOnly = (formElement.value as? Boolean) ?: false
            FilterOption.BoxesOnly -> filter.gamesWithoutBoxesOnly = (formElement.value as? Boolean) ?: false
            FilterOption.ManualsOnly -> filter.gamesWithoutManualsOnly = (formElement.value as? Boolean) ?: false
            FilterOption.BoxesMissingGame -> filter.gamesThatOnlyHaveTheBox = (formElement.value as? Boolean) ?: false
        }
    }

    private enum class FilterOption {
        Duplicates,
        ForSale,
        BoxesOnly,
        BoxesMissingGame,
        ManualsOnly,
    }
}
