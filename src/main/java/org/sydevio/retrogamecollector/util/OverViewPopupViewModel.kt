/*
 * Builds the sectioned overview popup menu. SectionIdentifier fixes the order of the sections and
 * which items each one holds. ItemIdentifier supplies each entry's icon, title and login
 * requirement. popupViewModel walks the sections and turns each into a header cell followed by a
 * cell of rows, for PGPopupMenuViewModel. The loggedIn flag runs through all of it: it hides the
 * entries that need a login, recolors the Login icon and switches the Login title. Each row's
 * action only hands its identifier back to the caller's handler, so the caller decides what a tap
 * does.
 */
package org.sydevio.retrogamecollector.util

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.fonts.MaterialIcons
import org.sydevio.retrogamecollector.R

class OverViewPopupViewModel {
    /**
     * The grouping comments below do not decide where an item is shown; SectionIdentifier.items
     * does. For example, HelpAndInfo is grouped under Informative here but appears in the Help
     * section.
     */
    enum class ItemIdentifier {
        // Online
        Login,
        PersonalWebPage,
        Banner,
        // Settings
        Currency,
        HideConsoles,
        // Informative
        RetroGameDaily,
        Market,
        ReleaseYear,
        CustomCollection,
        HelpAndInfo,
        UpdateTotals,
        BackupRestore,
        RestorePurchases,
        ;

        /**
         * Nearly every item gets a FontAwesome or Material font icon tinted with the clouds color.
         * Only Login changes its color, to emerald when logged in. The result is nullable because
         * RetroGameDaily loads a drawable resource through getDrawable. The when is exhaustive, so
         * a new case also needs a branch here and in title.
         */
        fun icon(context: Context, loggedIn: Boolean): Drawable? {
            return when (this) {
                Banner -> IconDrawable(context, FontAwesomeIcons.fa_flag_checkered).color(context.getColor(R.color.clouds))
                PersonalWebPage -> IconDrawable(context, FontAwesomeIcons.fa_globe).color(context.getColor(R.color.clouds))
                Login -> IconDrawable(context, FontAwesomeIcons.fa_user).color(context.getColor(if (loggedIn) R.color.fbutton_color_emerald else R.color.clouds))
                Currency -> IconDrawable(context, MaterialIcons.md_local_atm).color(context.getColor(R.color.clouds))
                HideConsoles -> IconDrawable(context, FontAwesomeIcons.fa_eye_slash).color(context.getColor(R.color.clouds))
                RetroGameDaily -> {
                    val drawable = context.getDrawable(R.drawable.ghost)
                    // SRC_IN keeps the ghost's shape but paints it in the clouds color, so it
                    // matches the tinted font icons. If the drawable is null, the safe call skips
                    // the tint and null is returned.
                    drawable?.setColorFilter(context.resources.getColor(R.color.clouds), PorterDuff.Mode.SRC_IN)
                    drawable
                }
                Market -> IconDrawable(context, FontAwesomeIcons.fa_shopping_bag).color(context.getColor(R.color.clouds))
                ReleaseYear -> IconDrawable(context, FontAwesomeIcons.fa_clock_o).color(context.getColor(R.color.clouds))
                CustomCollection -> IconDrawable(context, FontAwesomeIcons.fa_plus_circle).color(context.getColor(R.color.clouds))
                HelpAndInfo -> IconDrawable(context, FontAwesomeIcons.fa_question_circle).color(context.getColor(R.color.clouds))
                BackupRestore -> IconDrawable(context, MaterialIcons.md_save).color(context.getColor(R.color.clouds))
                RestorePurchases -> IconDrawable(context, FontAwesomeIcons.fa_shopping_cart).color(context.getColor(R.color.clouds))
                UpdateTotals -> IconDrawable(context, FontAwesomeIcons.fa_refresh).color(context.getColor(R.color.clouds))
            }
        }

        fun title(context: Context, loggedIn: Boolean): String {
            return when (this) {
                Banner -> context.getString(R.string.liveBanner)
                PersonalWebPage -> context.getString(R.string.personalWebPage)
                // Login is the only title that depends on login state: it shows the logged-in text
                // once signed in and the login prompt before.
                Login -> if (loggedIn) context.getString(R.string.loggedIn) else context.getString(R.string.login)
                Currency -> context.getString(R.string.currency)
                HideConsoles -> context.getString(R.string.hideConsoles)
                RetroGameDaily -> context.getString(R.string.retroGameDaily)
                Market -> context.getString(R.string.market)
                ReleaseYear -> context.getString(R.string.releaseYear)
                CustomCollection -> context.getString(R.string.customCollection)
                HelpAndInfo -> context.getString(R.string.helpAndInfo)
                BackupRestore -> context.getString(R.string.backupRestore)
                RestorePurchases -> context.getString(R.string.restorePurchases)
                UpdateTotals -> context.getString(R.string.updateTotals)
            }
        }

        /**
         * Only Banner and PersonalWebPage are hidden while logged out. Login itself always stays
         * visible so the user can sign in.
         */
        fun requiresLogin(): Boolean {
            return when (this) {
                Banner, PersonalWebPage -> true
                else -> false
            }
        }
    }

    enum class SectionIdentifier {
        Online,
        Settings,
        Informative,
        Collection,
        Help,
        ;

        /**
         * The list order is the order the rows appear in. An item that is in no list never
         * appears. Each of the 13 items is currently listed in exactly one section.
         */
        fun items(): List<ItemIdentifier> {
            return when (this) {
                Online -> listOf(
                    ItemIdentifier.Login,
                    ItemIdentifier.PersonalWebPage,
                    ItemIdentifier.Banner,
                )
                Settings -> listOf(
                    ItemIdentifier.Currency,
                    ItemIdentifier.HideConsoles,
                )
                Informative -> listOf(
                    ItemIdentifier.RetroGameDaily,
                    ItemIdentifier.Market,
                    ItemIdentifier.ReleaseYear,
                )
                Collection -> listOf(
                    ItemIdentifier.CustomCollection,
                    ItemIdentifier.UpdateTotals,
                    ItemIdentifier.BackupRestore,
                )
                Help -> listOf(
                    ItemIdentifier.HelpAndInfo,
                    ItemIdentifier.RestorePurchases,
                )
            }
        }

        fun title(context: Context): String {
            return when (this) {
                Online -> context.getString(R.string.online)
                Settings -> context.getString(R.string.settings)
                Informative -> context.getString(R.string.info)
                Collection -> context.getString(R.string.collector_collection)
                Help -> context.getString(R.string.help)
            }
        }
    }

    companion object {
        /**
         * values() follows declaration order, so the sections appear as Online, Settings,
         * Informative, Collection, Help. Each section becomes a two-cell list of Header and
         * ItemRow, and flatten joins them into 10 cells. When logged out, Online still gets its
         * header, but its row cell holds only Login.
         */
        fun popupViewModel(context: Context, loggedIn: Boolean, actionHandler: (ItemIdentifier)->Unit): PGPopupMenuViewModel {
            return PGPopupMenuViewModel(SectionIdentifier.values().map {
                listOf(
                    PGPopupMenuViewModel.CellType.Header(it.title(context)),
                    PGPopupMenuViewModel.CellType.ItemRow(it.items().mapNotNull {
                        // Returning null from the labelled lambda drops the item, because
                        // mapNotNull discards nulls. A section whose items are all filtered out
                        // would still emit an empty ItemRow.
                        if (it.requiresLogin() && !loggedIn) {
                            return@mapNotNull null
                        }
                        // The trailing lambda captures this item's identifier, so each row reports
                        // its own item to actionHandler when tapped.
                        PGPopupMenuViewModel.RowItem(icon = it.icon(context, loggedIn), title = it.title(context, loggedIn)) {
                            actionHandler(it)
                        }
                    }
                    )
                )
            }.flatten())
        }
    }
}
