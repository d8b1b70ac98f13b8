/*
 * Collects the app's screen transitions in one singleton. Each method builds an Intent for a
 * target Activity, attaches its inputs as extras through addObject, and usually starts it with the
 * slide animation from defaultAnimation. Screens that report back are started with
 * startActivityForResult and one of the request-code constants declared here, so the caller's
 * onActivityResult has to compare against those same constants. Flutter-hosted screens all go
 * through openFlutterStandaloneActivity with a route name, a map of string parameters and an
 * optional communicator. openCollector, openOverview and appRestart also change session state
 * through SessionManager and Preferences around the launch.
 */
package org.sydevio.retrogamecollector.coordinator

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.beust.klaxon.Klaxon
import com.obsez.android.lib.filechooser.ChooserDialog

import java.io.File

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.AuctionsOverviewCommunicator
import org.sydevio.retrogamecollector.datasource.FlutterStandaloneCommunicatorProtocol
import org.sydevio.retrogamecollector.datasource.GameQuantityCommunicator
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.datasource.QuickStartCommunicator
import org.sydevio.retrogamecollector.datasource.RGDCommunicator
import org.sydevio.retrogamecollector.datasource.SortingCommunicator
import org.sydevio.retrogamecollector.datasource.YearOverviewCommunicator
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.ReleaseYearOverviewInput
import org.sydevio.retrogamecollector.ui.account.AccountBannerActivity
import org.sydevio.retrogamecollector.ui.account.AccountCollectionInfoActivity
import org.sydevio.retrogamecollector.ui.account.AccountOverviewActivity
import org.sydevio.retrogamecollector.ui.budgettracker.BudgetTrackerActivity
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerEditActivity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionFilterActivity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionSortActivity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.components.GameCoverFullScreenViewerActivity
import org.sydevio.retrogamecollector.ui.components.PGSelectFromListActivity
import org.sydevio.retrogamecollector.ui.components.WebActivity
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.gamedetail.EditUserValueActivity
import org.sydevio.retrogamecollector.ui.gamedetail.GameDetailActivity
import org.sydevio.retrogamecollector.ui.globallist.GlobalFilterActivity
import org.sydevio.retrogamecollector.ui.globallist.GlobalGameDatasource
import org.sydevio.retrogamecollector.ui.globallist.GlobalListActivity
import org.sydevio.retrogamecollector.ui.globallist.GlobalListViewModel
import org.sydevio.retrogamecollector.ui.lookup.LookupActivity
import org.sydevio.retrogamecollector.ui.lookup.LookupViewModel
import org.sydevio.retrogamecollector.ui.more.AddCustomGameActivity
import org.sydevio.retrogamecollector.ui.overview.CustomConsoleConfigActivity
import org.sydevio.retrogamecollector.ui.overview.OverviewActivity
import org.sydevio.retrogamecollector.ui.overview.OverviewSortActivity
import org.sydevio.retrogamecollector.ui.overview.PurchaseActivity
import org.sydevio.retrogamecollector.ui.overview.SortingListItem
import org.sydevio.retrogamecollector.ui.scanner.BarcodeScannerActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsBackgroundActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsCollectionRulesActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsCoverActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsCurrencyActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsCurrencyActivityViewModel
import org.sydevio.retrogamecollector.ui.settings.SettingsExcludeActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsExperimentsActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsGraphActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsMaintenanceActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsOverviewHideConsolesActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsRegionActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsThemeActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsWantedActivity
import org.sydevio.retrogamecollector.ui.settings.SyncingActivity
import org.sydevio.retrogamecollector.ui.settings.SyncingActivityViewModel
import org.sydevio.retrogamecollector.ui.trophyroom.TrophyRoomActivity
import org.sydevio.retrogamecollector.ui.welcome.WelcomeActivity
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.DeviceInfo
import org.sydevio.retrogamecollector.util.UrlArgument
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.pgIntValue
import org.sydevio.retrogamecollector.util.searchQueryAppendConsole
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

/**
 * Keeps all Intents about the other Activity Classes.
 */
object ActivityCoordinator {
    /**
     * Request codes for startActivityForResult, in the range 100 to 119. The receiving
     * onActivityResult identifies which screen returned by comparing against these values. The
     * random codes from openGenericListSelection lie in 1000..1100, so they cannot collide with
     * this block.
     */
    const val settingsCurrencyResultCode = 100
    const val budgetTrackerDidChange = 101
    const val settingsWantedValueResultCode = 102
    const val settingsGraphResultCode = 103
    const val settingsBackgroundResultCode = 104
    const val settingsCollectionRulesResultCode = 105
    const val settingsCollectionValueSourceResultCode = 106
    /**
     * Holds the same value, 106, as settingsCollectionValueSourceResultCode, so a result arriving
     * with 106 matches both names.
     */
    const val settingsCoverResultCode = 106
    const val settingsRegionCode = 107
    const val settingsExcludeCode = 108
    const val settingsMaintenanceCode = 109
    const val settingsCollectionSortingResultCode = 110
    const val settingsCollectionFilterResultCode = 111
    const val addCustomGameResultCode = 112
    const val overviewSortingResultCode = 113
    const val gameCoverFullScreenResultCode = 114
    const val settingsOverviewHideConsolesResultCode = 115
    const val settingsExperimentsResultCode = 116
    const val settingsThemeCode = 117
    const val gameDetailResultCode = 118
    const val globalListResultCode = 119
    /**
     * An alias with the value 119, so results from GlobalListActivity and GlobalFilterActivity
     * arrive under one request code and cannot be told apart by the code alone.
     */
    const val globalCollectionFilterResultCode = globalListResultCode

    /**
     * Builds an options Bundle from the slidein and slideout animation resources for
     * startActivity. Because it extends Context rather than Activity, the same bundle works for
     * callers holding any Context.
     */
    private fun Context.defaultAnimation(): Bundle {
        return ActivityOptions.makeCustomAnimation(this, R.anim.slidein, R.anim.slideout).toBundle()
    }

    /**
     * Opens one collection. It first asks CustomCollectionValidator for permission, then prepares
     * the session through SessionManager. It then either routes through SyncingActivity or opens
     * CollectorContainerActivity directly. The onReady callback is invoked only from inside the
     * setupWith callback, after one of the two activities has been started.
     */
    fun openCollector(
        collectorApp: CollectorApp,
        sourceActivity: Context,
        animated: Boolean = true,
        skipSync: Boolean = false,
        onReady: (() -> Unit)? = null
    ) {
        CustomCollectionValidator.continueIfAllowed(sourceActivity, collectorApp) {
            // Computed before the session is set up. A sync happens only when the app has never
            // synced this collection and the caller did not pass skipSync. For example,
            // hasNotSyncedBefore true with skipSync true gives false, so the container opens
            // directly.
            val shouldSync = LoginCoordinator.hasNotSyncedBefore(collectorApp) && !skipSync
            SessionManager.setupWith(collectorApp) {
                if (shouldSync) {
                    SyncingActivityViewModel.Action.OpenCollectorApp.let { action ->
                        Intent(sourceActivity, SyncingActivity::class.java).apply {
                            // The OpenCollectorApp action is passed along with the collection so
                            // that SyncingActivity knows what to do once syncing finishes.
                            addObject("syncAction", action)
                            addObject("collectorApp", collectorApp)
                            sourceActivity.startActivity(this, if (animated) sourceActivity.defaultAnimation() else null)
                        }
                    }
                } else {
                    // Auction checks are triggered on the direct-open branch only; openOverview
                    // triggers the same check.
                    AuctionWatchCommunicator.checkForAuctionsInApp()
                    Intent(sourceActivity, CollectorContainerActivity::class.java).apply {
                        addObject("collectorApp", collectorApp)
                        // NEW_TASK together with CLEAR_TASK makes the container the root of a
                        // fresh task, so Back does not return to the screen that opened it.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        sourceActivity.startActivity(this, if (animated) sourceActivity.defaultAnimation() else null)
                    }
                    // The last opened console is recorded only on the direct-open branch, after
                    // the activity has been started; openOverview clears this value again.
                    Preferences.setLastOpenedConsole(collectorApp.identifier)
                }
                // Runs after either branch, once setupWith has called back.
                onReady?.invoke()
            }
        }
    }

    /**
     * Both inputs are optional, and each extra is added only when it is non-null.
     * CustomConsoleConfigActivity therefore receives any combination of the two keys, including
     * neither of them.
     */
    fun openEditCustomConsole(context: Context, collectorApp: CollectorApp?, collectionType: CollectorApp.CustomConsoleType?) {
        CustomCollectionValidator.continueIfAllowed(context, collectorApp) {
            val i = Intent(context, CustomConsoleConfigActivity::class.java)
            if (collectorApp != null) {
                i.addObject("collectorApp", collectorApp)
            }
            if (collectionType != null) {
                i.addObject("collectionType", collectionType)
            }
            context.startActivity(i)
        }
    }

    fun openSyncingActivity(
        sourceActivity: Context,
        afterSyncedAction: SyncingActivityViewModel.Action,
        app: CollectorApp
    ) {
        // This is the same Intent shape that openCollector builds, but the caller chooses the
        // follow-up action and the start is always animated.
        val i = Intent(sourceActivity, SyncingActivity::class.java)
        i.addObject("syncAction", afterSyncedAction)
        i.addObject("collectorApp", app)
        sourceActivity.startActivity(i, sourceActivity.defaultAnimation())
    }

    fun openGameDetail(game: Game, app: CollectorApp, activity: Context) {
        val i = Intent(activity, GameDetailActivity::class.java).apply {
            addObject("game", game)
            addObject("collectorApp", app)
        }

        // A result under gameDetailResultCode can be delivered only to an Activity. Any other
        // Context starts the screen without a result and without the slide animation.
        if (activity is Activity) {
            activity.startActivityForResult(i, gameDetailResultCode, activity.defaultAnimation())
        } else {
            activity.startActivity(i)
        }
    }

    fun openCoverViewer(sourceActivity: Activity, coverView: ImageView, showExport: Boolean) {
        val i = Intent(sourceActivity, GameCoverFullScreenViewerActivity::class.java).apply {
            addObject("coverImage", coverView.drawable)
            addObject("showExport", showExport)
        }
        // The shared-element transition name "IMAGEZOOMTRANSITION" pairs coverView with the
        // viewer's matching view. The drawable itself travels as the coverImage extra.
        sourceActivity.startActivityForResult(i, gameCoverFullScreenResultCode, ActivityOptions.makeSceneTransitionAnimation(sourceActivity, coverView, "IMAGEZOOMTRANSITION").toBundle())
    }

    fun openEBay(searchTerm: String, soldListings: Boolean, context: Context) {
        Analytics.Event.EBay.log(searchTerm)
        // The search URL is built from the region's eBay prefix. The sold-listings query suffix is
        // appended only when soldListings is true, and openUrl falls back to the internal browser
        // if no app handles the URL.
        openUrl(context, Preferences.region().ebayPrefix(searchTerm) + if (soldListings) "&LH_Complete=1&LH_Sold=1" else "")
    }

    fun openAmazon(searchTerm: String, context: Context) {
    }

    fun openYouTube(searchTerm: String, context: Context) {
        // The console name is appended to the query first. The method then tries the YouTube app's
        // own scheme, and on ActivityNotFoundException it starts the mobile web search instead;
        // that second start is not wrapped in its own catch.
        val searchTermWithConsole = searchTerm.searchQueryAppendConsole()
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("youtube:///results?q=${UrlArgument.argumentFrom(searchTermWithConsole)}"))
        val j = Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/results?search_query=${UrlArgument.argumentFrom(searchTermWithConsole)}"))
        try {
            context.startActivity(i)
        } catch (ex: ActivityNotFoundException) {
            context.startActivity(j)
        }
    }

    fun openPrivacyPolicy(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/privacypolicy.html")))
    }

    fun manageSubscriptions(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=org.sydevio.retrogamecollector")))
    }

    fun openFAQ(context: Context) {
        // Shown in the in-app WebActivity with the title "FAQ", rather than handed to an external
        // browser.
        openInternalBrowser(context, "FAQ", "https://www.collector.example/faq.html")
    }

    fun openBackupRestore(context: Context, communicator: FlutterStandaloneCommunicatorProtocol) {
        // The supportsFilePicker parameter is the pgIntValue of "the device is older than Android
        // 11", converted so that it fits the string-only parameter map.
        openFlutterStandaloneActivity("backupview", mapOf("supportsFilePicker" to (!Utils.isAndroid11OrNewer()).pgIntValue()), communicator, context)
    }

    fun openRetroGameDaily(context: Context) {
        Analytics.Event.RGDOpen.log()

        // The boolean preference is sent as its toString form, because Flutter parameters are
        // strings.
        openFlutterStandaloneActivity("retrogamedaily", mapOf("hideFromOverview" to Preferences.hideRetroGameDaily().toString()), RGDCommunicator(context), context)
    }

    fun openAuctionWatch(context: Context, startedFromNotification: Boolean) {
        Analytics.Event.AuctionWatchOpen.log()
        // One communicator object supplies both the start parameters and the callbacks for the
        // auctionwatch route.
        val communicator = AuctionWatchCommunicator(context, startedFromNotification)
        openFlutterStandaloneActivity("auctionwatch", communicator.inputParameters(), communicator, context)
    }

    fun openMarket(context: Context) {
        Analytics.Event.RGDOpen.log()
        // Logs the same RGDOpen event as openRetroGameDaily. The only parameter is the name of the
        // default currency, and no communicator is attached.
        openFlutterStandaloneActivity("shop", mapOf("currency" to GlobalSessionManager.currencyManager.defaultCurrency().name), null, context)
    }

    fun openReleaseYearOverview(context: Context) {
        // The collection is loaded asynchronously, and the Flutter screen opens only inside the
        // callback, once the games, including custom ones, are available.
        GlobalGameDatasource.gamesInCollection(collectionType = CollectionType.COLLECTION, includeCustomGames = true) { games ->
            val input = ReleaseYearOverviewInput.inputParameters(games)
            // The input is serialised to JSON, then to bytes, then to URL-safe Base64 without line
            // wraps or padding, so the whole value fits in one string parameter. For example, 3
            // bytes encode to 4 characters, and 1 byte encodes to 2 characters with no trailing
            // padding.
            val base64Input = Klaxon().toJsonString(input).toByteArray().let {
                Base64.encode(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            }
            openFlutterStandaloneActivity("releaseyear", mapOf("json" to String(base64Input)), YearOverviewCommunicator(context), context)
        }
    }

    fun openGameQuantity(context: Context, game: Game, app: CollectorApp, onUpdateQuantities: () -> Unit) {
        // The communicator keeps onUpdateQuantities, which gives the Flutter screen a way to
        // notify the caller once quantities change.
        val communicator = GameQuantityCommunicator(context, game, app, onUpdateQuantities)
        openFlutterStandaloneActivity("gamequantity", communicator.inputParameters(), communicator, context)
    }

    fun openQuickStart(app: CollectorApp, context: Context) {
        Analytics.Event.RGDOpen.log()
        // Sends the console's regional name, the brand setting and the current region as strings.
        openFlutterStandaloneActivity("quickstart", mapOf(
                "console" to app.regionalName(),
                "manufacturer" to app.settings.prefs_brand,
                "region" to Preferences.region().toString()), QuickStartCommunicator(context), context)
    }

    /**
     * The Intent carries no extras. Route, parameters and communicator are handed over through
     * FlutterStandaloneActivity.openFlutter, which is called before the activity is started.
     */
    private fun openFlutterStandaloneActivity(route: String, parameters: Map<String, String>, communicator: FlutterStandaloneCommunicatorProtocol?, context: Context) {
        val i = Intent(context, FlutterStandaloneActivity::class.java)
        FlutterStandaloneActivity.openFlutter(route, parameters, communicator, context)
        context.startActivity(i)
    }

    fun openContact(context: Context, game: Game? = null, collectorApp: CollectorApp?) {

        // Every contact request carries the version string with the purchase status appended, plus
        // the Android version.
        var parameters = mapOf("version" to "1.3.52 " + PurchaseValidator.purchaseStatus(), "os" to DeviceInfo.androidVersion)

        // Each + builds a new map, and a repeated key would replace the earlier value. Game name,
        // media id, console and e-mail are added only when their source is non-null.
        game?.let {
            parameters = parameters + Pair("name", game.name) + Pair("mediaid", game.mediaId.toString())
        }

        collectorApp?.let {
            parameters = parameters + Pair("console", it.identifier)
        }

        Preferences.syncUser()?.let {
            parameters = parameters + Pair("email", it)
        }

        openFlutterStandaloneActivity("contactview", parameters, null, context)
    }

    fun openAuctionsOverview(context: Context, games: Map<String, List<Game>?>) {
        var parameters: Map<String, String> = mapOf("region" to Preferences.region().toString())

        // The index counts every key, including skipped ones. For example, with keys A, B and C
        // where B's list is empty, the parameters are console0, console0games, console2 and
        // console2games, with no console1. Null and empty lists are skipped, and the game names
        // are joined with ";G;", as in "Zelda;G;Mario".
        games.keys.forEachIndexed { index, console ->
            val list = games[console]
            if (list?.isNotEmpty() == true) {
                parameters = parameters + Pair("console$index", console) + Pair("console${index}games", list.joinToString(";G;") { it.name })
            }
        }

        openFlutterStandaloneActivity("auctionoverview", parameters, AuctionsOverviewCommunicator(context), context)
    }

    fun openWebsite(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.collector.example")))
    }

    fun openTwitter(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")))
    }

    fun openFacebook(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")))
    }

    fun openUrl(context: Context, urlString: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
        } catch (ex: ActivityNotFoundException) { // The device does not have a Webbrowser, fallback
            // With no external app to handle the URL, it opens in WebActivity with an empty title,
            // the navigation buttons shown and the browse button hidden.
            openInternalBrowser(context, "", urlString, showBrowseButton = false, showNavigationButtons = true)
        }
    }

    fun openResetPassword(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://my.collector.example/reset.php")))
    }

    fun editUserValue(game: Game, context: Context, app: CollectorApp) {
        // Started without a result code, so the caller receives nothing back through
        // onActivityResult.
        val i = Intent(context, EditUserValueActivity::class.java).apply {
            addObject("game", game)
            addObject("collectorApp", app)
        }

        context.startActivity(i, context.defaultAnimation())
    }

    fun openSettingsCurrency(context: Activity, updateDefaultCurrency: Boolean) {
        val i = Intent(context, SettingsCurrencyActivity::class.java).apply {
            // The flag chooses which currency the screen edits: the app default, or the currency
            // used for a game's user value.
            addObject("mode", if (updateDefaultCurrency) {SettingsCurrencyActivityViewModel.Mode.DefaultCurrency} else {SettingsCurrencyActivityViewModel.Mode.GameUserValueCurrency})
        }
        context.startActivityForResult(i, settingsCurrencyResultCode, context.defaultAnimation())
    }

    fun openBudgetTrackerTransaction(game: Game, transaction: BudgetTransaction?, context: Activity, app: CollectorApp) {
        val i = Intent(context, GameBudgetTrackerEditActivity::class.java).apply {
            addObject("game", game)
            addObject("collectorApp", app)
            // The transaction extra is present only when an existing transaction is being edited.
            // Its absence tells the screen to create a new one.
            transaction?.let {
                addObject("transaction", transaction)
            }
        }
        context.startActivityForResult(i, budgetTrackerDidChange, context.defaultAnimation())
    }

    fun openSettingsWantedValue(fragment: Fragment) {
        // The fragment must be attached, because context!! throws a NullPointerException
        // otherwise. The result is delivered to the fragment, not to its activity.
        val i = Intent(fragment.context!!, SettingsWantedActivity::class.java)
        fragment.startActivityForResult(i, settingsWantedValueResultCode, fragment.context!!.defaultAnimation())
    }

    fun openSettingsOverviewHideConsoles(activity: Activity) {
        val i = Intent(activity, SettingsOverviewHideConsolesActivity::class.java)
        activity.startActivityForResult(i, settingsOverviewHideConsolesResultCode, activity.defaultAnimation())
    }

    /**
     * An overload for activities that also passes the collection, unlike the fragment version
     * above.
     */
    fun openSettingsWantedValue(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsWantedActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsWantedValueResultCode, activity.defaultAnimation())
    }

    fun openSettingsGraph(fragment: Fragment) {
        // Same precondition as the fragment overload of openSettingsWantedValue: the fragment must
        // be attached.
        val i = Intent(fragment.context!!, SettingsGraphActivity::class.java)
        fragment.startActivityForResult(i, settingsGraphResultCode, fragment.context!!.defaultAnimation())
    }

    fun openSettingsGraph(activity: Activity) {
        val i = Intent(activity, SettingsGraphActivity::class.java)
        activity.startActivityForResult(i, settingsGraphResultCode, activity.defaultAnimation())
    }

    fun openSettingsBackground(activity: Activity) {
        val i = Intent(activity, SettingsBackgroundActivity::class.java)
        activity.startActivityForResult(i, settingsBackgroundResultCode, activity.defaultAnimation())
    }

    fun openSettingsCollectionRules(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsCollectionRulesActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsCollectionRulesResultCode, activity.defaultAnimation())
    }

    fun openSettingsCover(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsCoverActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        // The result arrives with request code 106, the value that both
        // settingsCollectionValueSourceResultCode and settingsCoverResultCode hold.
        activity.startActivityForResult(i, settingsCollectionValueSourceResultCode, activity.defaultAnimation())
    }

    fun openSettingsExperiments(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsExperimentsActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsExperimentsResultCode, activity.defaultAnimation())
    }

    fun openSettingsRegion(activity: Activity) {
        val i = Intent(activity, SettingsRegionActivity::class.java)
        activity.startActivityForResult(i, settingsRegionCode, activity.defaultAnimation())
    }

    fun openSettingsTheme(activity: Activity) {
        val i = Intent(activity, SettingsThemeActivity::class.java)
        activity.startActivityForResult(i, settingsThemeCode, activity.defaultAnimation())
    }

    fun openSettingsExclude(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsExcludeActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsExcludeCode, activity.defaultAnimation())
    }

    fun openSettingsMaintenance(activity: Activity, app: CollectorApp) {
        val i = Intent(activity, SettingsMaintenanceActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsMaintenanceCode, activity.defaultAnimation())
    }

    fun openSettings(context: Context, app: CollectorApp) {
        val i = Intent(context, SettingsActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openLookup(context: Context, collectorApp: CollectorApp) {
        // Returns without opening anything when the collection has no custom console type, or when
        // that type yields no search type.
        val type = collectorApp.customConsoleType?.searchType() ?: return
        val viewModel = LookupViewModel(type, context)

        val i = Intent(context, LookupActivity::class.java).apply {
            // The view model is built here from the search type and passed to the screen as an
            // extra.
            addObject("inputViewModel", viewModel)
            addObject("inputCollectorApp", collectorApp)
        }

        context.startActivity(i, context.defaultAnimation())
    }

    fun openOverview(context: Context) {
        // The totals for the last-used collection are updated before the session is ended.
        SessionManager.lastUsedCollectorApp?.let {
            GlobalGameDatasource.updateAppTotals(listOf(it))
        }
        SessionManager.endCollectorAppSession()
        AuctionWatchCommunicator.checkForAuctionsInApp()
        val i = Intent(context, OverviewActivity::class.java)
        // Clears the task, so the overview becomes the only screen on the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(i, context.defaultAnimation())
        // The counterpart of setLastOpenedConsole in openCollector.
        Preferences.clearLastOpenedConsole()
    }

    fun appRestart(context: Context, clearAllCaches: Boolean = false) {
        // The session is ended, optionally clearing all caches, and then MainActivity starts as
        // the root of a new task without animation.
        SessionManager.endCollectorAppSession(clearAllCaches)
        val i = Intent(context, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(i)
    }

    fun showFilePicker(fileType: String, context: Context, onPathSelect: (String) -> Unit) {
        // The chooser filters by the given fileType and passes the selected path to onPathSelect.
        // If the dialog is dismissed, onPathSelect is not called.
        ChooserDialog(context).withFilter(false, false, fileType).withChosenListener { path, _ ->
            onPathSelect(path)
        }.build().show()
    }

    fun openWelcome(context: Context, app: CollectorApp?) {
        val i = Intent(context, WelcomeActivity::class.java)
        app?.let {
            i.addObject("collectorApp", it)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openAccountOverview(context: Context, app: CollectorApp?) {
        val i = Intent(context, AccountOverviewActivity::class.java)
        app?.let {
            i.addObject("collectorApp", it)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openAccountCollectionInfo(context: Context, app: CollectorApp?) {
        val i = Intent(context, AccountCollectionInfoActivity::class.java)
        app?.let {
            i.addObject("collectorApp", it)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openAccountBanner(context: Context) {
        val i = Intent(context, AccountBannerActivity::class.java)
        context.startActivity(i, context.defaultAnimation())
    }

    /**
     * The defaults show the browse button and hide the navigation buttons; openUrl passes the
     * opposite combination.
     */
    fun openInternalBrowser(context: Context, title: String, url: String, showBrowseButton: Boolean = true, showNavigationButtons: Boolean = false) {
        val i = Intent(context, WebActivity::class.java)
        i.addObject("title", title)
        i.addObject("browseUrl", url)
        i.addObject("showBrowseButton", showBrowseButton)
        i.addObject("showNavigationButtons", showNavigationButtons)
        context.startActivity(i, context.defaultAnimation())
    }

    fun openSettingsCollectionSorting(activity: Activity, collectionType: CollectionType, app: CollectorApp) {
        val i = Intent(activity, CollectionSortActivity::class.java).apply {
            addObject("collectionType", collectionType)
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsCollectionSortingResultCode, activity.defaultAnimation())
    }

    fun openBarcodeScanner(context: Context, app: CollectorApp) {
        val i = Intent(context, BarcodeScannerActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        context.startActivity(i)
    }

    fun openGlobalSearch(context: Activity, searchTerm: String?) {
        openGlobalList(context, GlobalListViewModel.ListType.Search, searchTerm)
    }

    fun openGlobalList(context: Activity, listType: GlobalListViewModel.ListType, searchTerm: String?) {
        var searchTermSanitized: String? = null

        // Only surrounding whitespace is removed, so "  Zelda " becomes "Zelda". A null term adds
        // no initialSearchText extra, but a term of only spaces is still sent as an empty string.
        searchTerm?.let {
            searchTermSanitized = searchTerm.trim()
        }

        // The view model is created here for the requested list type and travels to
        // GlobalListActivity as an extra.
        val viewModel = GlobalListViewModel(context, listType)

        val i = Intent(context, GlobalListActivity::class.java).apply {
            searchTermSanitized?.let {
                addObject("initialSearchText", it)
            }
            addObject("inputglobalListViewModel", viewModel)
        }

        context.startActivityForResult(i, globalListResultCode, context.defaultAnimation())
    }

    fun openCollectionFilter(activity: Activity, collectionType: CollectionType, filter: CollectionFilter, app: CollectorApp) {
        val i = Intent(activity, CollectionFilterActivity::class.java).apply {
            addObject("collectionType", collectionType)
            addObject("filter", filter)
            addObject("collectorApp", app)
        }
        activity.startActivityForResult(i, settingsCollectionFilterResultCode, activity.defaultAnimation())
    }

    fun openGlobalCollectionFilter(activity: Activity, filter: CollectionFilter) {
        val i = Intent(activity, GlobalFilterActivity::class.java).apply {
            addObject("filter", filter)
        }
        activity.startActivityForResult(i, globalCollectionFilterResultCode, activity.defaultAnimation())
    }

    fun openGenericListSelection(activity: Activity, title: String, itemList: List<String>): Int {
        // Picks one value from the 101 codes in 1000..1100 inclusive. It is returned so that the
        // caller can match the result in onActivityResult.
        val requestCode = (1000..1100).shuffled().last()
        val i = Intent(activity, PGSelectFromListActivity::class.java).apply {
            addObject("title", title)
            addObject("itemList", itemList)
        }
        activity.startActivityForResult(i, requestCode, activity.defaultAnimation())
        return requestCode
    }

    fun openBudgetTracker(context: Context, app: CollectorApp) {
        val i = Intent(context, BudgetTrackerActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openTrophyRoom(context: Context, app: CollectorApp) {
        val i = Intent(context, TrophyRoomActivity::class.java).apply {
            addObject("collectorApp", app)
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun openAddCustomGame(activity: Context, editGame: Game? = null, app: CollectorApp) {
        val i = Intent(activity, AddCustomGameActivity::class.java).apply {
            addObject("collectorApp", app)
            editGame?.let {
                addObject("game", it)
            }
        }
        // As with openGameDetail, only an Activity can receive addCustomGameResultCode. Other
        // contexts start the screen with the animation but get no result.
        if (activity is Activity) {
            activity.startActivityForResult(i, addCustomGameResultCode, activity.defaultAnimation())
        } else {
            activity.startActivity(i, activity.defaultAnimation())
        }
    }

    fun openPurchaseOverview(collectorApp: CollectorApp?, context: Context) {
        val i = Intent(context, PurchaseActivity::class.java).apply {
            collectorApp?.let {
                addObject("collectorApp", it)
            }
        }
        context.startActivity(i, context.defaultAnimation())
    }

    fun export(attachment: File, subject: String, bodyText: String, activity: Activity, isImage: Boolean = false) {
        // A missing or unreadable file makes the method return silently, without showing a share
        // sheet.
        if (!attachment.exists() || !attachment.canRead()) return
        // The authority string must match a FileProvider declared for this app; otherwise
        // getUriForFile throws an IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(activity, "org.sydevio.retrogamecollector.fileprovider", attachment)
        val type = if (isImage) {
            "image/jpeg"
        } else {
            "text/plain"
        }

        // The chooser intent carries FLAG_GRANT_READ_URI_PERMISSION, so the app picked from the
        // chooser can read the content URI. The subject doubles as the chooser title.
        val shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType(type)
                .setSubject(subject)
                .setStream(fileUri)
                .setChooserTitle(subject)
                .setText(bodyText)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(shareIntent)
    }

    fun openOverviewSorting(activity: Activity) {
        val i = Intent(activity, OverviewSortActivity::class.java)
        activity.startActivityForResult(i, overviewSortingResultCode, activity.defaultAnimation())
    }

    fun openFavoritesBarSorting(activity: Activity, communicator: SortingCommunicator, identifier: SortingCommunicator.Identifier, sortingListItems: List<SortingListItem>) {
        // SortingCommunicator builds the parameters from the identifier and the current items; the
        // communicator passed in receives the callbacks.
        openFlutterStandaloneActivity("sortinglist", SortingCommunicator.parameters(identifier, sortingListItems), communicator, activity)
    }
}
