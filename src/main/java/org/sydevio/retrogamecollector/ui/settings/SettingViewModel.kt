/*
 * Builds the display data for one settings row: from a setting kind, a context and an optional
 * collector app, it works out an icon, a title and a subtitle once, during construction. The init
 * block branches on the kind and fills all three values. Most come straight from string resources.
 * A few subtitles are filled in from current preferences, the currency manager or the last pricing
 * sync date. Icons come from the two iconImage overloads, which share one tint and size. The
 * values are read-only, so they stay fixed once the object exists.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateUtils

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.fonts.MaterialIcons

import java.util.Date

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.ColorTheme
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.daysSince
import org.sydevio.retrogamecollector.util.formatted

/**
 * collectorApp may be null. Only the price-update subtitle reads it, and a null app makes that
 * subtitle report that no sync ever happened.
 */
class SettingViewModel(val settingType: Type, val context: Context, val collectorApp: CollectorApp?) {
    val icon: Drawable?
    val title: String
    val subtitle: String

    /**
     * The kinds of settings rows. Each kind has its own branch in init that decides how its row
     * looks.
     */
    enum class Type {
        OverviewHideConsoles,
        BackgroundCounter,
        Currency,
        CollectionTabSettings,
        Cover,
        Ebay,
        Graph,
        Wanted,
        Exclude,
        PriceUpdate,
        Experiments,
        Maintenance,
        Theme
    }

    /**
     * The three vals have no initialisers, so every Type needs a branch here that assigns icon,
     * title and subtitle. A new Type added without a branch fails to compile because the values
     * would not be definitely assigned.
     */
    init {
        when (settingType) {
            Type.Cover -> {
                icon = iconImage(FontAwesomeIcons.fa_image)
                title = context.getString(R.string.coverSettings)
                subtitle = context.getString(R.string.coverSettingsDescription)
            }

            Type.CollectionTabSettings -> {
                icon = iconImage(MaterialIcons.md_visibility)
                title = context.getString(R.string.settingsCollectionTab)
                subtitle = context.getString(R.string.settingsCollectionTabDescription)
            }

            Type.Currency -> {
                icon = iconImage(MaterialIcons.md_local_atm)
                title = context.getString(R.string.currency)
                subtitle = formatted(context.getString(R.string.settingsCurrencyDescription), listOf(GlobalSessionManager.currencyManager.defaultCurrency().name))
            }

            Type.Ebay -> {
                icon = iconImage(FontAwesomeIcons.fa_globe)
                title = context.getString(R.string.region)
                subtitle = formatted(context.getString(R.string.settingsRegionDescription), Preferences.region().regionName())
            }

            Type.PriceUpdate -> {
                icon = iconImage(FontAwesomeIcons.fa_refresh)
                title = context.getString(R.string.priceRarityUpdates)
                // dateNaming receives this while init is still running. It only reads context and
                // collectorApp, which the constructor set before init, so it never touches the
                // still-unassigned title or subtitle.
                subtitle = formatted(context.getString(R.string.priceRarityUpdatesDetail), listOf(dateNaming(this)))
            }

            Type.Theme -> {
                icon = iconImage(FontAwesomeIcons.fa_paint_brush)
                title = context.getString(R.string.themes)
                // The subtitle is the current theme's name in lower case, then " / ", then the
                // name of ColorTheme's default value.
                subtitle = formatted(context.getString(R.string.themeDescription), listOf(Preferences.theme().name(context).toLowerCase() + " / " + ColorTheme.defaultValue().themeName()))
            }

            Type.Wanted -> {
                icon = iconImage(FontAwesomeIcons.fa_star)
                title = context.getString(R.string.wantedValue)
                subtitle = context.getString(R.string.wantedValueSettingsDescription)
            }

            Type.Exclude -> {
                icon = iconImage(FontAwesomeIcons.fa_hand_paper_o)
                title = context.getString(R.string.excludeList)
                subtitle = context.getString(R.string.settingsExcludeListDescription)
            }

            Type.Maintenance -> {
                icon = iconImage(FontAwesomeIcons.fa_wrench)
                title = context.getString(R.string.maintenance)
                // The maintenance detail is filled from a fixed literal in the code, not from
                // anything read at runtime.
                subtitle = formatted(context.getString(R.string.maintenanceDetail), listOf("1.3.52"))
            }

            Type.Experiments -> {
                icon = iconImage(FontAwesomeIcons.fa_flask)
                title = context.getString(R.string.experiments)
                subtitle = context.getString(R.string.experimentsDescription)
            }

            Type.Graph -> {
                icon = iconImage(FontAwesomeIcons.fa_area_chart)
                title = context.getString(R.string.settingsGraph)
                subtitle = context.getString(R.string.settingsGraphDescription)
            }

            Type.BackgroundCounter -> {
                icon = iconImage(MaterialIcons.md_looks_one)
                title = context.getString(R.string.backgroundCounter)
                subtitle = context.getString(R.string.backgroundCounterDescription)
            }

            Type.OverviewHideConsoles -> {
                icon = iconImage(FontAwesomeIcons.fa_eye_slash)
                title = context.getString(R.string.hideConsoles)
                subtitle = context.getString(R.string.settingsOverviewHideConsolesDescription)
            }
        }
    }

    /* Private functions */

    private fun dateNaming(model: SettingViewModel): String {
        // The result is "never" when there is no app or no recorded sync date, "today" when the
        // date falls on the current day, and a days-ago count otherwise. With no collector app the
        // preference is not queried at all.
        var lastPricingSyncDate = if (model.collectorApp == null) null else Preferences.lastPricingSyncDate(model.collectorApp)
        var updateDate: String

        if (lastPricingSyncDate == null) {
            updateDate = model.context.getString(R.string.never)
        } else if (DateUtils.isToday(lastPricingSyncDate.time)) {
            updateDate = model.context.getString(R.string.today)
        } else {
            // Math.abs keeps the count non-negative whatever sign daysSince returns, so a result
            // of -4 and a result of 4 both become "4" in the daysAgo text. The null case was
            // handled above, so the !! cannot fail here.
            var diff = Math.abs(daysSince(Date(), lastPricingSyncDate!!))
            updateDate = formatted(model.context.getString(R.string.daysAgo), listOf(diff.toString()))
        }

        return updateDate
    }

    /**
     * Tints the icon with the clouds colour and sizes it for the action bar, so FontAwesome icons
     * match the Material ones from the other overload.
     */
    private fun iconImage(faIcon: FontAwesomeIcons) : Drawable {
        return IconDrawable(context, faIcon).colorRes(R.color.clouds).actionBarSize()
    }

    /**
     * Same tint and size as the FontAwesome overload, for Material icons.
     */
    private fun iconImage(mtIcon: MaterialIcons) : Drawable {
        return IconDrawable(context, mtIcon).colorRes(R.color.clouds).actionBarSize()
    }
}
