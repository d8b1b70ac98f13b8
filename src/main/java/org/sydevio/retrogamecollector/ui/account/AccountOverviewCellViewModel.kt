/*
 * Turns each row type of the account overview into its icon, title and subtitle, all resolved once
 * in init. The when covers every enum value and each branch assigns all three vals, so adding a
 * Type needs its own branch before the class compiles.
 */
package org.sydevio.retrogamecollector.ui.account

import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R

class AccountOverviewCellViewModel(val cellType: Type, val context: Context) {
    enum class Type {
        Webpage, Banner, Sync
    }

    val icon: Drawable?
    val title: String
    val subtitle: String

    init {
        when (cellType) {
            Type.Webpage -> {
                icon = iconImage(FontAwesomeIcons.fa_globe)
                title = context.getString(R.string.personalWebpageAndPrivacySettings)
                subtitle = context.getString(R.string.personalWebpageAndPrivacySettingsInfo)
            }
            Type.Banner -> {
                icon = iconImage(FontAwesomeIcons.fa_flag_checkered)
                title = context.getString(R.string.liveBanner)
                subtitle = context.getString(R.string.liveBannerInfo)
            }
            Type.Sync -> {
                icon = iconImage(FontAwesomeIcons.fa_refresh)
                title = context.getString(R.string.syncCollection)
                subtitle = context.getString(R.string.syncCollectionInfo)
            }
        }
    }

    /**
     * Every row icon gets the same color and action-bar size, so rows look alike whatever their
     * type.
     */
    private fun iconImage(faIcon: FontAwesomeIcons): Drawable {
        return IconDrawable(context, faIcon).colorRes(R.color.clouds).actionBarSize()
    }
}
