/*
 * Decides which buttons the "more" pad shows and how each one looks. buttonTypes fixes their
 * order. When collectorApp has a customConsoleType, OnlineCollection and PopularGames are swapped
 * for Spacer, so the grid keeps its nine positions. padButtonDefinitions maps each type to an
 * icon, a text and an activated flag in the same order, which lets the fragment use one index for
 * both lists.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp

class MorePadFragmentViewModel(val context: Context, val collectorApp: CollectorApp) {
    val buttonTypes = listOf(
        PadButtonType.TrophyRoom,
        PadButtonType.OnlineCollection,
        PadButtonType.BudgetTracker,
        PadButtonType.OtherSystems,
        PadButtonType.Help,
        PadButtonType.Settings,
        PadButtonType.PopularGames,
        PadButtonType.Spacer,
        PadButtonType.AddCustomGame,
    ).map {
        // With a custom console type, the list becomes TrophyRoom, Spacer, BudgetTracker,
        // OtherSystems, Help, Settings, Spacer, Spacer, AddCustomGame. Every other type maps to
        // itself.
        if (collectorApp.customConsoleType != null) when (it) {
            PadButtonType.TrophyRoom -> it
            PadButtonType.OnlineCollection -> PadButtonType.Spacer
            PadButtonType.BudgetTracker -> it
            PadButtonType.OtherSystems -> it
            PadButtonType.Help -> it
            PadButtonType.Settings -> it
            PadButtonType.PopularGames -> PadButtonType.Spacer
            PadButtonType.AddCustomGame -> it
            PadButtonType.Spacer -> it
        } else it
    }

    enum class PadButtonType {
        TrophyRoom,
        OnlineCollection,
        BudgetTracker,
        OtherSystems,
        Help,
        Settings,
        PopularGames,
        AddCustomGame,
        Spacer,
        ;

        /**
         * Spacer has no icon and no text, so both of these functions return null for it.
         */
        fun iconName(context: Context): String? = when (this) {
            TrophyRoom -> "{fa-trophy}"
            OnlineCollection -> "{fa-globe}"
            BudgetTracker -> context.getString(R.string.icon_budgettracker)
            OtherSystems -> "{fa-gamepad}"
            Help -> "{fa-question-circle}"
            Settings -> "{fa-wrench}"
            PopularGames -> "{fa-fire}"
            AddCustomGame -> "{fa-plus-circle}"
            Spacer -> null
        }

        fun text(context: Context) = when (this) {
            TrophyRoom -> context.getString(R.string.trophyRoom)
            OnlineCollection -> context.getString(R.string.onlineCollection)
            BudgetTracker -> context.getString(R.string.budgetTracker)
            OtherSystems -> context.getString(R.string.otherSystems)
            Help -> context.getString(R.string.helpAndInfo)
            Settings -> context.getString(R.string.settings)
            PopularGames -> context.getString(R.string.popularGames)
            AddCustomGame -> context.getString(R.string.addCustomGame)
            Spacer -> null
        }

        /**
         * Only OnlineCollection can be activated, and only while a user is logged in. The value is
         * read once, when padButtonDefinitions is built.
         */
        fun activated(): Boolean = when (this) {
            TrophyRoom -> false
            OnlineCollection -> LoginCoordinator.userLoggedIn()
            BudgetTracker -> false
            OtherSystems -> false
            Help -> false
            Settings -> false
            PopularGames -> false
            AddCustomGame -> false
            Spacer -> false
        }
    }

    /**
     * This must stay below buttonTypes, because property initializers run in order. Declared above
     * it, this line would map a list that does not exist yet.
     */
    val padButtonDefinitions = buttonTypes.map { ButtonPadAdapter.ButtonPadItem(it.iconName(context), it.text(context), it.activated()) }
}
