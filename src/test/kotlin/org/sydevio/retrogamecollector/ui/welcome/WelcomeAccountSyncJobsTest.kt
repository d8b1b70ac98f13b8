package org.sydevio.retrogamecollector.ui.welcome

import android.content.ClipboardManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGJSONRequestBuilder
import org.sydevio.retrogamecollector.services.PGSyncRequest
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.account.AccountBannerActivity
import org.sydevio.retrogamecollector.ui.account.AccountCollectionInfoActivity
import org.sydevio.retrogamecollector.ui.account.AccountCollectionInfoActivityViewModel
import org.sydevio.retrogamecollector.ui.account.AccountOverviewActivity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.settings.SyncingActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WelcomeAccountSyncJobsTest {
    @After
    fun tearDown() {
        LoginCoordinator.logout(null) // the secure preferences outlive the test's application
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    /**
     * Strings are resolved from the test application, so no activity is needed.
     */
    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Logs in as a new user through the More pad's account button, the welcome pages and the privacy dialog. */
    private fun login(): Pair<CollectorContainerActivity, CollectorApp> {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        val c = AppStart.openMore(app, overview)
        // While logged out, pad item 1 opens the welcome pages; once logged in, the same item
        // opens the account overview.
        val welcome = AppStart.tapPad(c, 1) as WelcomeActivity
        val pager = welcome.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        // Each step button moves the pager one page forward, which the index checks confirm.
        welcome.findViewById<View>(R.id.stepBButton).performClick(); AppStart.idle()
        assertEquals(1, pager.currentItem)
        welcome.findViewById<View>(R.id.stepCButton).performClick(); AppStart.idle()
        assertEquals(2, pager.currentItem)
        welcome.findViewById<EditText>(R.id.emailTextField).setText("ann@example.org")
        welcome.findViewById<EditText>(R.id.passwordTextField).setText("secret1")
        welcome.findViewById<View>(R.id.loginButton).performClick(); AppStart.idle()
        // Agreeing to the privacy dialog sends the login.
        AppStart.tapDialog(getString(R.string.agree))
        AppStart.idle(10) { LoginCoordinator.userLoggedIn() }
        return c to app
    }

    /** Waits for background work, moving the main clock 10 ms a step for the bus's late events, 1.5 s in all (SafetyChecker's exit is 5 s). */
    private fun pass(until: () -> Boolean) {
        var steps = 150
        // 150 steps of 10 ms give 1.5 s of main-looper time. Once they are used up only until() is
        // polled, so the clock stops short of SafetyChecker's 5 s exit.
        AppStart.idle(20) { if (steps-- > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); until() }
    }

    /**
     * A blocking GET; use closes the response, and the !! fails on a response without a body.
     */
    private fun page(url: String) = GlobalSessionManager.httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    private fun row(account: AccountOverviewActivity, position: Int) =
        account.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun welcomeLeadsThroughThePagesToLoginAndStoresTheAccount() {
        login()
        assertTrue(LoginCoordinator.userLoggedIn())
        assertEquals("ann@example.org", Preferences.syncUser())
        assertEquals("1001", Preferences.syncRegisteredUserId()) // the stand-in's first user
    }

    @Test
    fun accountSetsNicknameAndPrivacyShowsPageAndBannerAndLogsOut() {
        val (c, _) = login()
        val account = AppStart.tapPad(c, 1) as AccountOverviewActivity
        account.findViewById<View>(R.id.nickNameDescriptionField).performClick()
        val field = account.findViewById<EditText>(R.id.nickNameTextField)
        // The Done editor action commits the nickname.
        field.setText("Annie"); field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Annie", Preferences.nickName())
        assertEquals("Nickname: Annie", account.findViewById<TextView>(R.id.nickNameDescriptionField).text.toString())

        row(account, 0)
        val info = AppStart.next(account) as AccountCollectionInfoActivity
        val levels = info.findViewById<RadioGroup>(R.id.privacyRadioGroup)
        AppStart.idle(10) { levels.visibility == View.VISIBLE }
        assertEquals(R.id.radioLevel1Button, levels.checkedRadioButtonId) // public, as the stand-in starts
        info.findViewById<View>(R.id.browseButton).performClick()
        // The browse button starts a view intent whose data is the collection page's URL.
        val url = shadowOf(info).nextStartedActivity.dataString!!
        // The nickname reaches the server in the background, so the page is polled until it shows
        // it.
        AppStart.idle(10) { "Collection of Annie" in page(url) }
        assertTrue("Collection of Annie" in page(url)) // the nickname reached the account
        // Level 3 makes the collection private; the test waits for the group to be visible again
        // before it reads the page.
        info.findViewById<View>(R.id.radioLevel3Button).performClick()
        AppStart.idle(10) { levels.visibility == View.VISIBLE }
        assertTrue("This collection is private." in page(url))

        row(account, 1)
        val banner = AppStart.next(account) as AccountBannerActivity
        val image = banner.findViewById<ImageView>(R.id.bannerImageView)
        AppStart.idle(10) { image.drawable is BitmapDrawable }
        // The banner image loaded from the server is 320 pixels wide.
        assertEquals(320, (image.drawable as BitmapDrawable).bitmap.width)
        banner.findViewById<View>(R.id.htmlButton).performClick()
        // The HTML button puts the banner link on the clipboard, which is read back from the
        // primary clip.
        val clip = (banner.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("<a href=\"") && clip.endsWith("/banner/b1.php?u=1001\"></a>"))

        // The close button asks for confirmation; Yes logs out, clears the stored user and
        // nickname, and finishes the screen.
        account.findViewById<View>(R.id.closeButton).performClick()
        AppStart.tapDialog(getString(R.string.yes))
        assertFalse(LoginCoordinator.userLoggedIn())
        assertNull(Preferences.syncUser())
        assertNull(Preferences.nickName())
        assertTrue(account.isFinishing)
    }

    @Test
    fun syncSendsTheOwnedGameAndAppliesAnotherDevicesRecord() {
        val (c, app) = login()
        var updated = false // the start's content update first (it replaces the asset's games), then a fresh manager
        // Waits for the content update before the fresh manager is created below.
        SessionManager.collectionManager(app).fetchAndUpdateContent(false) { updated = true }
        AppStart.idle(20) { updated }
        SessionManager.clearCollectionManagersNeedingRefresh()
        val (mine, theirs) = SessionManager.collectionManager(app).collection(CollectionType.ALLGAMES).take(2)
        mine.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1); mine.statW = false // as a swipe's commit does
        val db = RuntimeEnvironment.getApplication().getDatabasePath(app.settings.prefs_DATABASE).path
        // Polls the app's SQLite file, read-only, until the owned flag is stored for that game, so
        // the sync finds the change.
        AppStart.idle(10) { SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT * FROM games WHERE mediaid = ? AND stat_C = 1", arrayOf("${mine.mediaId}")).use { r -> r.count == 1 } } }
        // A second device of the same user syncs one owned game to the stand-in first.
        val auth = """{"userID":"ann@example.org","hash":"${Preferences.syncHash()}","deviceId":"AND-second","app":"AMI"}"""
        // A record in the same user's name, with the stored hash but another device id, marks the
        // second game as owned at the current Unix time in seconds.
        val other = """[{"auth":$auth},{"game":{"mediaid":"${theirs.mediaId}","name":"${theirs.name}","STAT_C":"1","changedOn":"${System.currentTimeMillis() / 1000}"}}]"""
        // Posted straight to the sync endpoint on the sync host; the response is only closed.
        GlobalSessionManager.httpClient.newCall(PGJSONRequestBuilder.request(
            NetworkCaller.networkAddress(PGSyncRequest.endpoint, NetworkCaller.Host.Sync, true), other, true)).execute().close()

        val account = AppStart.tapPad(c, 1) as AccountOverviewActivity
        // Row 2 of the account list opens the syncing screen.
        row(account, 2)
        val syncing = AppStart.next(account) as SyncingActivity
        val status = syncing.findViewById<TextView>(R.id.syncStatusLabel)
        assertTrue(status.text.startsWith(getString(R.string.syncMessageInitial)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)) // the immediate sync's delay
        pass { syncing.isFinishing }
        assertTrue(syncing.isFinishing)
        // The status label still starts with Syncing when the screen finishes.
        assertTrue(status.text.toString(), status.text.startsWith("Syncing"))

        // The other device's record is now applied locally.
        assertTrue(SessionManager.collectionManager(app).gameWith(theirs.mediaId)!!.hasGame())
        val url = AccountCollectionInfoActivityViewModel(c, app).collectionUrl
        val owned = page(url)
        // The public collection page lists both games under the console's heading.
        assertTrue(owned, "AMI: " in owned && mine.name in owned && theirs.name in owned)
    }
}
