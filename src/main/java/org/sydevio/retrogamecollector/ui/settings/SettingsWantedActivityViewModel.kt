/*
 * Supplies the labels, options and current choice for the wanted-value settings screen of one
 * collector app. The current choice is mapped from the app's stored pricing basis. A selection
 * maps back to a Preferences.CollectionElement and is saved per app. The enum's segment labels
 * depend on the app's settings, which init attaches to each enum constant.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.mediaType

class SettingsWantedActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp) {

    enum class ValueOption {
        Cart,
        CartAndManual,
        Complete,
        Sealed;

        /**
         * Enum constants are singletons, so this value is shared by every view model. The one
         * constructed most recently decides the labels.
         */
        var settings: CollectorAppSettings? = null

        override fun toString(): String {
            val context = CollectorApplication.appContext()
            return when (this) {
                // Uses the app's media type name, or an empty label when settings was never
                // assigned.
                Cart -> this.settings?.mediaType(context, null) ?: ""
                // Joins the media type name, "+" and the short manual text, as in "Cart+Man" if
                // those are the two strings.
                CartAndManual -> (this.settings?.mediaType(context, null) ?: "") + "+" + context.getString(R.string.manualShort)
                Complete -> context.getString(R.string.complete)
                Sealed -> context.getString(R.string.sealed)
            }
        }

        fun preferenceValue(): Preferences.CollectionElement {
            return when (this) {
                Cart -> Preferences.CollectionElement.Game
                CartAndManual -> Preferences.CollectionElement.GameAndManual
                Complete -> Preferences.CollectionElement.GameManualAndBox
                Sealed -> Preferences.CollectionElement.GameManualAndBoxSealed
            }
        }
    }

    /**
     * Maps the app's stored pricing basis to the segment preselected in the form.
     */
    var selectedValueOption: ValueOption = when (Preferences.wantedPricingBasis(collectorApp)) {
        Preferences.CollectionElement.Game -> ValueOption.Cart
        Preferences.CollectionElement.GameAndManual -> ValueOption.CartAndManual
        Preferences.CollectionElement.GameManualAndBox -> ValueOption.Complete
        Preferences.CollectionElement.GameManualAndBoxSealed -> ValueOption.Sealed
    }

    /**
     * Fixes the left-to-right order of the segments.
     */
    val valueOptions = listOf(ValueOption.Cart, ValueOption.CartAndManual, ValueOption.Complete, ValueOption.Sealed)

    val title = context.getString(R.string.wantedValue)
    val titleDescription = context.getString(R.string.wantedValueSettingsDescription)
    val valueOptionTitle = context.getString(R.string.wantedValueSettingsSegmentTitle)

    val titleIcon = IconDrawable(context, FontAwesomeIcons.fa_calculator)
        .colorRes(R.color.clouds)
        .actionBarSize()

    fun didSelect(valueOption: ValueOption) {
        Preferences.setWantedPricingBasis(this.collectorApp, valueOption.preferenceValue())
    }

    /**
     * Runs after the property initializers above, so valueOptions already exists here.
     */
    init {
        this.valueOptions.forEach {
            it.settings = collectorApp.settings
        }
    }
}
