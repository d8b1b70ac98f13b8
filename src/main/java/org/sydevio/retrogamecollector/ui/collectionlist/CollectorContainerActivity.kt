/*
 * Hosts the tabbed screen for one collector app: four bottom-bar tabs plus an all-games button,
 * each backed by a fragment in a single frame layout and tagged with its ScreenType name. onCreate
 * reads the CollectorApp from the intent, finishing if it is missing, then opens the last
 * remembered tab and wires the tab clicks to showTabContents. onStart and onResume call
 * setupChildFragments to add or replace fragments, and updateFragmentsVisibility then shows only
 * the one in selectedScreen, which Preferences also stores. As delegate of the list and more
 * fragments, the activity turns their menu taps into navigation, exports and dialogs, and sends
 * sorting and filter results back to the matching list fragment.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CSVGameExportHandler
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.datasource.ContentUpdateHandler
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.more.MoreFragment
import org.sydevio.retrogamecollector.ui.more.MoreFragmentDelegate
import org.sydevio.retrogamecollector.ui.overview.AppIconDatasource
import org.sydevio.retrogamecollector.util.EnumCompanion
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.RatingCheck
import org.sydevio.retrogamecollector.util.SafetyChecker
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEvent
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEventListener
import org.sydevio.retrogamecollector.util.objectFor

class CollectorContainerActivity : FragmentActivity(), CollectionListFragmentDelegate, MoreFragmentDelegate {
    companion object {
        /**
         * Intent extra key under which the caller passes the CollectorApp; onCreate reads it
         * through objectFor.
         */
        const val inputCollectorApp = "collectorApp"
    }

    /**
     * Set in onCreate from the intent; the later !! uses rely on onCreate having got this far
     * without finishing.
     */
    private var collectorApp: CollectorApp? = null
    /**
     * Created in onResume once collectorApp is set, then kept across later resumes, so this
     * activity uses a single RatingCheck.
     */
    private var ratingCheck: RatingCheck? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast turns a missing or wrongly typed extra into null.
        val intentCollectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        // When no app was passed, the run block finishes the activity and returns from onCreate,
        // so no layout is set and no click listeners are wired.
        collectorApp = intentCollectorApp ?: run {
            finish()
            return
        }

        val allGamesCollection =
            SessionManager.collectionManager(collectorApp!!).collection(CollectionType.ALLGAMES)

        // Covers are checked against the all-games collection, so the check does not depend on
        // which tab is shown.
        ContentUpdateHandler.checkAndDownloadMissingCovers(
            allGamesCollection,
            collectorApp!!
        )

        setContentView(R.layout.activity_collector)

        // force is needed because selectedScreen already holds the stored tab, so without it the
        // early return in showTabContents would skip the button tint, the indicator and the
        // visibility update on first display.
        showTabContents(selectedScreen, true)

        findViewById<LinearLayout>(R.id.collectionContainer).setOnClickListener {
            showTabContents(ScreenType.COLLECTION)
        }

        findViewById<LinearLayout>(R.id.wantedContainer).setOnClickListener {
            showTabContents(ScreenType.WANTED)
        }

        findViewById<LinearLayout>(R.id.remainingContainer).setOnClickListener {
            showTabContents(ScreenType.REMAINING)
        }

        findViewById<LinearLayout>(R.id.moreContainer).setOnClickListener {
            showTabContents(ScreenType.MORE)
        }

        findViewById<ImageButton>(R.id.allGamesButton).setOnClickListener {
            showTabContents(ScreenType.ALLGAMES)
        }
    }

    /**
     * Labels always get the unselected colour; the selected tab is marked only by the icon tint
     * and the indicator. This runs on every onStart.
     */
    private fun configureViews() {
        findViewById<LinearLayout>(R.id.bottomBarContainer).setBackgroundColor(resources.getColor(ColorPalette.UITabBackground.color()))

        findViewById<TextView>(R.id.collectionLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<TextView>(R.id.wantedLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<TextView>(R.id.remainingLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<TextView>(R.id.moreLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
    }

    override fun onStart() {
        super.onStart()

        // Fragments are set up before the colours are applied, and again on every start, so a
        // fragment lost while stopped is recreated here.
        setupChildFragments()
        configureViews()

        // Set up keyboard event listener
        KeyboardVisibilityEvent.setEventListener(this,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // On the MORE tab there is no collection type, so the listener returns early
                    // and the bottom bar stays visible while the keyboard is open.
                    val collectionType = this@CollectorContainerActivity.selectedScreen.matchingCollectionType() ?: return

                    val collectionListFragment = this@CollectorContainerActivity.collectionListFragmentFrom(collectionType)
                    collectionListFragment?.didChangeKeyboardState(isOpen)

                    // The bottom bar and the all-games button are hidden while the keyboard is
                    // open, leaving more room for the list.
                    findViewById<LinearLayout>(R.id.bottomBarContainer).visibility = if (isOpen) View.GONE else View.VISIBLE
                    findViewById<ImageButton>(R.id.allGamesButton).visibility = if (isOpen) View.GONE else View.VISIBLE

                    // Redraw the tab labels shortly after the bottom bar changes visibility
                    val handler = Handler(Looper.getMainLooper())
                    // Posted on the main looper with a 50 ms delay, so the labels are redrawn
                    // after the bar's visibility change has been applied.
                    handler.postDelayed({
                                            findViewById<TextView>(R.id.collectionLabel).invalidate()
                                            findViewById<TextView>(R.id.wantedLabel).invalidate()
                                            findViewById<TextView>(R.id.remainingLabel).invalidate()
                                            findViewById<TextView>(R.id.moreLabel).invalidate()
                                        }, 50)
                }
            })
    }

    /**
     * Makes sure there is one fragment per screen type, tagged with the enum name. A fragment
     * found with a null delegate could not report back to this activity, so it is removed and
     * replaced with a new one. Fragments of any other type are left untouched.
     */
    private fun setupChildFragments() {
        // commitNow makes the new fragment findable by its tag at once, which the tag lookups in
        // this loop and updateFragmentsVisibility depend on.
        fun addFragment(screenType: ScreenType) {
            supportFragmentManager.beginTransaction()
                .add(findViewById<FrameLayout>(R.id.collectionListFrameLayout).id, createFragmentFor(screenType), screenType.toString())
                .commitNow()
        }

        allScreenTypes.forEach { screenType ->
            val existingFragment = supportFragmentManager.findFragmentByTag(screenType.toString())

            if (supportFragmentManager.findFragmentByTag(screenType.toString()) == null) {
                addFragment(screenType)
            }
            else {
                when(existingFragment) {
                    is CollectionListFragment -> {
                        if (existingFragment.delegate == null) {
                            supportFragmentManager.beginTransaction().remove(existingFragment).commit()
                            addFragment(screenType)
                        }
                    }
                    is MoreFragment -> {
                        if (existingFragment.delegate == null) {
                            supportFragmentManager.beginTransaction().remove(existingFragment).commit()
                            addFragment(screenType)
                        }
                    }
                    else -> {

                    }
                }
            }
        }

        // Once every tag is present, all fragments except the one for selectedScreen are hidden.
        updateFragmentsVisibility()
    }

    override fun onBackPressed() {
        // super is not called, so default back handling never runs; back always goes to the
        // overview instead.
        ActivityCoordinator.openOverview(this)
    }

    override fun onResume() {
        super.onResume()


        // Validate the hydrated session
        if (SessionManager.sessionActive() == false) {
            ActivityCoordinator.appRestart(this)
            return
        }

        if (ratingCheck == null && collectorApp != null) {
            ratingCheck = RatingCheck(collectorApp!!)
        }

        // After onStart has run, this pass normally finds every fragment with its delegate set, so
        // it adds nothing and only reapplies visibility.
        setupChildFragments()
        // Only list tabs are refreshed; MORE has no collection type, so nothing is refreshed while
        // it is shown.
        selectedScreen.matchingCollectionType()?.let {
            collectionListFragmentFrom(it)?.refreshView()
        }
        SafetyChecker.check(this)
        ratingCheck?.readyToDisplayRating(this)
    }

    /**
     * Read once when the activity is constructed; it picks the dark or light variant of the
     * all-games drawables.
     */
    private val darkmode = Utils.darkmodeActive()
    /**
     * lazy caches its first result, so this must first be read after onCreate has set
     * collectorApp; a read before that would keep null for the activity's lifetime.
     */
    private val icon by lazy { collectorApp?.let { AppIconDatasource().requestIconFor(it.identifier) } }

    /**
     * Every screen type maps to one new fragment. The list fragments get this activity as delegate
     * through newInstance, while MoreFragment has its delegate set in apply. collectorApp must
     * already be set.
     */
    private fun createFragmentFor(screenType: ScreenType) : Fragment {
        return when (screenType) {
            ScreenType.COLLECTION -> CollectionListFragment.newInstance(CollectionType.COLLECTION, collectorApp!!, this, icon)
            ScreenType.WANTED -> CollectionListFragment.newInstance(CollectionType.WANTED, collectorApp!!, this, icon)
            ScreenType.REMAINING -> CollectionListFragment.newInstance(CollectionType.REMAINING, collectorApp!!, this, icon)
            ScreenType.MORE -> MoreFragment.newInstance(collectorApp!!, icon).apply { delegate = this@CollectorContainerActivity }
            ScreenType.ALLGAMES -> CollectionListFragment.newInstance(CollectionType.ALLGAMES, collectorApp!!, this, icon)
        }
    }

    /**
     * rawValue does not follow declaration order: ALLGAMES is 0 although it is declared third, and
     * the companion maps each rawValue to its entry.
     */
    enum class ScreenType(val rawValue: Int) {
        COLLECTION(1),
        WANTED(2),
        ALLGAMES(0),
        REMAINING(3),
        MORE(4)
        ;

        companion object : EnumCompanion<Int, ScreenType>(ScreenType.values().associateBy(ScreenType::rawValue))

        /**
         * MORE is the only screen without a collection type, and callers use the null to skip
         * list-only work.
         */
        fun matchingCollectionType(): CollectionType? {
            return when(this) {
                COLLECTION -> CollectionType.COLLECTION
                MORE -> null
                WANTED -> CollectionType.WANTED
                ALLGAMES -> CollectionType.ALLGAMES
                REMAINING -> CollectionType.REMAINING
            }
        }
    }

    /**
     * Fragments are created and checked in this order.
     */
    private val allScreenTypes = arrayOf(ScreenType.COLLECTION, ScreenType.WANTED, ScreenType.ALLGAMES, ScreenType.REMAINING, ScreenType.MORE)
    /**
     * Initialised from Preferences when the activity is constructed, before onCreate.
     */
    private var selectedScreen = Preferences.lastSelectedTab()

    /**
     * Two flags choose among four drawables: whether the app's console type uses the custom all
     * icon, and dark mode. For example, custom icon with dark mode gives ic_all_custom_dark.
     */
    private val allGamesSelectedDrawable by lazy {
        if (collectorApp?.customConsoleType?.useCustomAllIcon() == true) {
            ContextCompat.getDrawable(this, if (darkmode) R.drawable.ic_all_custom_dark else R.drawable.ic_all_custom)
        } else {
            ContextCompat.getDrawable(this, if (darkmode) R.drawable.ic_all_dark else R.drawable.ic_all)
        }
    }

    private val allGamesUnselectedDrawable by lazy {
        if (collectorApp?.customConsoleType?.useCustomAllIcon() == true) {
            ContextCompat.getDrawable(this, if (darkmode) R.drawable.ic_all_custom_unselected_dark else R.drawable.ic_all_custom_unselected)
        } else {
            ContextCompat.getDrawable(this, if (darkmode) R.drawable.ic_all_unselected_dark else R.drawable.ic_all_unselected)
        }
    }

    /**
     * Tapping the tab already shown does nothing unless force is set. Otherwise, for example going
     * from COLLECTION to WANTED, it stores WANTED, hides every other fragment, saves the tab,
     * moves the tint and indicator, and tells the WANTED fragment that it was switched to.
     */
    private fun showTabContents(screenType: ScreenType, force: Boolean = false) {
        if (screenType == selectedScreen && force == false) {
            return
        }

        selectedScreen = screenType
        updateFragmentsVisibility()

        Preferences.setLastSelectedTab(screenType)

        selectButton(screenType)
        updateIndicator(screenType)

        findViewById<LinearLayout>(R.id.collectionContainer)
        // Fragments that do not implement CollectorContainerProtocol fall through the safe cast
        // and get no notification.
        val fragment = supportFragmentManager.findFragmentByTag(screenType.toString())
        (fragment as? CollectorContainerProtocol)?.didSwitchToTab()
    }

    /**
     * Reverses matchingCollectionType; every CollectionType has a screen, so only a missing
     * fragment or a fragment of another type returns null.
     */
    private fun collectionListFragmentFrom(collectionType: CollectionType) : CollectionListFragment? {
        val screenType = when (collectionType) {
            CollectionType.COLLECTION -> ScreenType.COLLECTION
            CollectionType.WANTED -> ScreenType.WANTED
            CollectionType.REMAINING -> ScreenType.REMAINING
            CollectionType.ALLGAMES -> ScreenType.ALLGAMES
        }

        return supportFragmentManager.findFragmentByTag(screenType.toString()) as? CollectionListFragment
    }

    /**
     * Each fragment is shown or hidden in its own commit. With no active session the app restarts
     * and no fragment changes.
     */
    private fun updateFragmentsVisibility() {
        if (SessionManager.sessionActive() == false) {
            ActivityCoordinator.appRestart(this)
            return
        }

        allScreenTypes.forEach { screenType ->
            supportFragmentManager.findFragmentByTag(screenType.toString())?.let { fragment ->
                if (screenType == selectedScreen) {
                    supportFragmentManager.beginTransaction().show(fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().hide(fragment).commit()
                }
            }
        }
    }

    /**
     * All four tab icons are reset to the unselected tint before the chosen one is tinted.
     * ALLGAMES tints none of them and instead marks the separate button by swapping in the
     * selected drawable.
     */
    private fun selectButton(selectedButtonType: ScreenType) {

        val unselectedTint = ContextCompat.getColor(this, ColorPalette.UITabUnselected.color())
        val selectedTint = ContextCompat.getColor(this, ColorPalette.UITabSelected.color())

        val imageViews = arrayOf(
            findViewById<AppCompatImageView>(R.id.collectionButton),
            findViewById<AppCompatImageView>(R.id.remainingButton),
            findViewById<AppCompatImageView>(R.id.wantedButton),
            findViewById<AppCompatImageView>(R.id.moreButton)
        )

        imageViews.forEach { imageView ->
            imageView.imageTintList = ColorStateList.valueOf(unselectedTint)
        }

        // Apply the selected color to the chosen view
        when (selectedButtonType) {
            ScreenType.COLLECTION -> findViewById<AppCompatImageView>(R.id.collectionButton).imageTintList = ColorStateList.valueOf(selectedTint)
            ScreenType.REMAINING -> findViewById<AppCompatImageView>(R.id.remainingButton).imageTintList = ColorStateList.valueOf(selectedTint)
            ScreenType.WANTED -> findViewById<AppCompatImageView>(R.id.wantedButton).imageTintList = ColorStateList.valueOf(selectedTint)
            ScreenType.MORE -> findViewById<AppCompatImageView>(R.id.moreButton).imageTintList = ColorStateList.valueOf(selectedTint)
            ScreenType.ALLGAMES -> null
        }

        if (selectedButtonType == ScreenType.ALLGAMES) {
            findViewById<ImageButton>(R.id.allGamesButton).setImageDrawable(allGamesSelectedDrawable)
        }
        else {
            findViewById<ImageButton>(R.id.allGamesButton).setImageDrawable(allGamesUnselectedDrawable)
        }
    }

    /**
     * Same reset-then-select pattern as selectButton: all four indicators become invisible, and
     * ALLGAMES leaves every one of them hidden.
     */
    private fun updateIndicator(selectedScreen: ScreenType) {
        listOf(
            findViewById<View>(R.id.collectionIndicator),
            findViewById<View>(R.id.remainingIndicator),
            findViewById<View>(R.id.wantedIndicator),
            findViewById<View>(R.id.moreIndicator)
        ).forEach { it.visibility = View.INVISIBLE }

        when (selectedScreen) {
            ScreenType.COLLECTION -> findViewById<View>(R.id.collectionIndicator).visibility = View.VISIBLE
            ScreenType.REMAINING -> findViewById<View>(R.id.remainingIndicator).visibility = View.VISIBLE
            ScreenType.WANTED -> findViewById<View>(R.id.wantedIndicator).visibility = View.VISIBLE
            ScreenType.MORE -> findViewById<View>(R.id.moreIndicator).visibility = View.VISIBLE
            ScreenType.ALLGAMES -> null
        }
    }

    /**
     * Results other than RESULT_OK are ignored. The request code is compared against the
     * coordinator's sorting and filter constants, and any other code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            ActivityCoordinator.settingsCollectionSortingResultCode -> {
                // The list to refresh is named by the "collectionType" extra; without it, no
                // fragment is refreshed.
                val collectionType = data?.objectFor("collectionType") as? CollectionType
                collectionType?.let {
                    collectionListFragmentFrom(it)?.forceRefresh()
                }
            }
            ActivityCoordinator.settingsCollectionFilterResultCode -> {
                val collectionType = data?.objectFor("collectionType") as? CollectionType
                val filter = data?.objectFor("filter") as? CollectionFilter

                // Both extras are required, so a result missing either one applies no filter.
                if (collectionType != null && filter != null) {
                    collectionListFragmentFrom(collectionType)?.applyFilter(filter)
                }
            }
        }
    }

    override fun didRequestReleaseYearOverview() {
        ActivityCoordinator.openReleaseYearOverview(this)
    }

    override fun didTapMenuSorting(collectionType: CollectionType) {
        collectorApp?.let {
            ActivityCoordinator.openSettingsCollectionSorting(this, collectionType, it)
        }
    }

    /**
     * COLLECTION and WANTED are exported with fromUser true, REMAINING and ALLGAMES with false;
     * the flag is passed on to Utils.export.
     */
    override fun didTapMenuExport(collectionType: CollectionType) {
        val fromUser = when(collectionType) {
            CollectionType.COLLECTION -> true
            CollectionType.WANTED -> true
            CollectionType.REMAINING -> false
            CollectionType.ALLGAMES -> false
        }

        collectorApp?.let { app ->
            val gameApps = SessionManager.collectionManager(app).collection(collectionType).map {
                CSVGameExportHandler.GameApp(it, app)
            }

            Utils.export(gameApps, this, fromUser)
        }
    }

    override fun didTapMenuFilter(collectionType: CollectionType, filter: CollectionFilter) {
        collectorApp?.let {
            ActivityCoordinator.openCollectionFilter(this, collectionType, filter, it)
        }
    }

    /**
     * A null game shows an error dialog whose message is the empty-list title, instead of opening
     * a detail screen.
     */
    override fun didRequestGame(game: Game?) {
        if (game == null) {
            val okDialog = PGDialog.ok(this, getString(R.string.error), getString(R.string.collection_list_emptyState_title))
            okDialog.show()
        }
        else {
            collectorApp?.let {
                ActivityCoordinator.openGameDetail(game, it, this)
            }
        }
    }

    /**
     * A null map shows the same error dialog as didRequestGame; otherwise the map is passed on
     * unchanged to the auctions overview.
     */
    override fun didRequestAuctionOverview(games: Map<String, List<Game>>?) {
        if (games == null) {
            val okDialog = PGDialog.ok(this, getString(R.string.error), getString(R.string.collection_list_emptyState_title))
            okDialog.show()
        }
        else {
            ActivityCoordinator.openAuctionsOverview(this, games)
        }
    }
}
