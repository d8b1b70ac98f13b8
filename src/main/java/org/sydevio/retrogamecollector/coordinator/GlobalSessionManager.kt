/*
 * Keeps process-wide singletons that every screen reaches through this object: one HTTP client
 * built eagerly, lazily created datasources and preference stores, the Flutter handles, and the
 * theme choice. The theme pair is read once and kept in private fields. refreshTheme is the only
 * path that rereads them, and it finishes by recreating the activity it is given. Lazy members are
 * created on first access, from whichever thread touches them, so the application context must
 * already be available by then.
 */
package org.sydevio.retrogamecollector.coordinator

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import okhttp3.OkHttpClient
import org.sydevio.retrogamecollector.standin.StandInAddress
import org.sydevio.retrogamecollector.datasource.ColorTheme
import org.sydevio.retrogamecollector.datasource.FlutterStandaloneCommunicatorProtocol
import org.sydevio.retrogamecollector.datasource.PurchaseDatasource
import org.sydevio.retrogamecollector.ui.overview.AppIconDatasource
import java.util.concurrent.TimeUnit

/**
 * App-wide objects that live as long as the process, whichever console is open: the HTTP client,
 * currencies, purchases, app icons, the secure preferences, the database lock and the shared
 * Flutter engine.
 */
object GlobalSessionManager {

    /**
     * In-memory copies of the secure values, so purchase checks don't read preferences each time.
     */
    class PreferencesCache(var freebie: String? = null, var unlockedApps: List<String>? = null)

    /**
     * Connects give up after 20 seconds and each read after 30. Every request sent through this
     * client shares these limits and the interceptor.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(StandInAddress) // no-op unless the stand-in server's setting is set (README)
        .build()

    val currencyManager by lazy { CurrencyManager() }
    val purchaseDatasource by lazy { PurchaseDatasource() }
    val appIconDatasource by lazy { AppIconDatasource() }
    val preferencesCache = PreferencesCache()

    // FREEBIE, UNLOCKEDAPPS and IOSMIGRATION; the fallback is the older store they migrate from
    val secureSharedPreferences: SharedPreferences by lazy {
        CollectorApplication.appContext().getSharedPreferences("CollectorSecurePreferences", MODE_PRIVATE)
    }
    val secureSharedPreferencesFallback: SharedPreferences by lazy {
        CollectorApplication.appContext().getSharedPreferences("CollectorSecurePreferencesOld", MODE_PRIVATE)
    }

    /**
     * Lock shared by every DBHandler, so collection databases are written one at a time.
     */
    val dbThread = Thread()

    var flutterEngine: FlutterEngine? = null
    var flutterStandaloneCommunicator: FlutterStandaloneCommunicatorProtocol? = null
    var flutterSystemCommunicator: MethodChannel? = null

    private var theme: Preferences.Theme? = null
    private var colorTheme: ColorTheme? = null

    /**
     * The first call reads the stored setting and keeps it. Later calls return the kept value even
     * after the setting changes, until refreshTheme rereads it.
     */
    fun getTheme(): Preferences.Theme = theme ?: Preferences.theme().also { theme = it }

    fun getColorTheme(): ColorTheme = colorTheme ?: ColorTheme.defaultValue().also { colorTheme = it }

    /**
     * Rereads both themes after the theme setting changed, applies light/dark and redraws the
     * activity in the new colours.
     */
    fun refreshTheme(activity: Activity) {
        // Both fields are overwritten before getTheme is called below, so the night mode is chosen
        // from the new setting rather than the kept one.
        theme = Preferences.theme()
        colorTheme = ColorTheme.defaultValue()
        AppCompatDelegate.setDefaultNightMode(
            when (getTheme()) {
                Preferences.Theme.Dark -> AppCompatDelegate.MODE_NIGHT_YES
                Preferences.Theme.Light -> AppCompatDelegate.MODE_NIGHT_NO
                Preferences.Theme.System -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
        // The activity is rebuilt last, after both themes and the night mode are in place, so its
        // new views read the new values.
        activity.recreate()
    }
}
