/*
 * Backs a screen that shows the user's public collection webpage and its privacy setting: fixed
 * header text and icon, a link to browse or copy, and two network calls. The link is built once,
 * at construction, from the stored sync user id, and both browse and copy use that same string.
 * loadData and updatePrivacyLevel each build auth input from the collector app, skip the network
 * when there is none, and otherwise post their callback to the main looper so callers can touch
 * views directly.
 */
package org.sydevio.retrogamecollector.ui.account

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.SyncManagerDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.PrivacyLevel
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGPrivacyLevelRequest
import org.sydevio.retrogamecollector.services.PGUpdatePrivacyLevelRequest
import org.sydevio.retrogamecollector.util.PGClipboard

class AccountCollectionInfoActivityViewModel(val context: Context, val collectorApp: CollectorApp?) {

    val title: String = context.getString(R.string.personalWebPage)
    val description: String = context.getString(R.string.personalWebpageHeader)
    val icon = IconDrawable(context, FontAwesomeIcons.fa_globe).colorRes(R.color.clouds).actionBarSize()

    companion object {
        private const val baseCollectionUrl = "https://my.collection.example/?u="
    }
    /**
     * The user id is read only once, so a later registration is not picked up until a new view
     * model is built; with no stored id the link ends in an empty query value.
     */
    val collectionUrl: String = baseCollectionUrl + (Preferences.syncRegisteredUserId() ?: "")

    fun didTapBrowse() = ActivityCoordinator.openUrl(context, collectionUrl)
    fun didTapCopy() = PGClipboard.copyToClipboard(context, collectionUrl)

    fun loadData(onCompletion: (PrivacyLevel)->Unit) {
        val authInput = SyncManagerDatasource.authInput(collectorApp)
        if (authInput == null) {
            // Reporting Hidden instead of skipping the callback means the caller always gets an
            // answer, even without credentials.
            onCompletion(PrivacyLevel.Hidden)
            return
        }

        val request = PGPrivacyLevelRequest(authInput)
        // A null privacy level from the response also falls back to Hidden, so onCompletion is
        // never given null.
        NetworkCaller.call(request, GlobalSessionManager.httpClient, { privacyLevel ->
            Handler(Looper.getMainLooper()).post {
                privacyLevel?.let {
                    onCompletion(it)
                } ?: onCompletion(PrivacyLevel.Hidden)
            }
        })
    }

    fun updatePrivacyLevel(privacyLevel: PrivacyLevel, onCompletion: ()->Unit) {
        val authInput = SyncManagerDatasource.authInput(collectorApp)
        if (authInput == null) {
            // The callback still runs without sending anything, so a caller waiting on it is
            // released.
            onCompletion()
            return
        }

        val request = PGUpdatePrivacyLevelRequest(authInput, privacyLevel)
        // The response value is ignored, so onCompletion only signals that the call returned, not
        // which level the server now holds.
        NetworkCaller.call(request, GlobalSessionManager.httpClient, {
            Handler(Looper.getMainLooper()).post {
                onCompletion()
            }
        })
    }

}
