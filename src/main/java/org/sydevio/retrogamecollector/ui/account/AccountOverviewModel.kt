/*
 * Supplies the account screen with its fixed header values, its row adapter and its dialogs, and
 * handles the logout and nickname actions. Header values are read once at construction, so a model
 * made before signing in keeps showing the signed-out text. Nickname editing is a small state
 * flow. A tap on the description turns editing on only for a logged-in user. Submitting a nickname
 * turns editing off, stores the value at once and then confirms it with the Sync host.
 */
package org.sydevio.retrogamecollector.ui.account

import android.content.Context
import android.graphics.drawable.Drawable
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import okhttp3.Request
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.SyncManagerDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.UserActionInput
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGJSONRequestBuilder
import org.sydevio.retrogamecollector.services.PGRequest
import org.sydevio.retrogamecollector.services.PGUserLoginRequest
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.pgString

/**
 * The account screen: its header, the Webpage, Banner and Sync rows, the nickname and logging out.
 * Syncing needs a collectorApp; without one cannotSyncDialog is shown instead.
 */
class AccountOverviewModel(val context: Context, val collectorApp: CollectorApp?) {

    val headerTitle: String = context.getString(R.string.onlineCollection)
    val headerDescription: String = Preferences.syncUser() ?: context.getString(R.string.notSignedIn)
    val headerIcon: Drawable? = IconDrawable(context, FontAwesomeIcons.fa_user).colorRes(R.color.clouds).actionBarSize()

    /**
     * True from a tap on the nickname description until a nickname is entered.
     */
    var editNickNamePossible = false
        private set

    /**
     * Makes one cell per AccountOverviewCellViewModel.Type, in the enum's declaration order. A tap
     * passes that cell's type to onSelect.
     */
    fun adapter(onSelect: (AccountOverviewCellViewModel.Type) -> Unit): AccountOverviewRecyclerAdapter =
        AccountOverviewRecyclerAdapter(AccountOverviewCellViewModel.Type.values().map { AccountOverviewCellViewModel(it, context) }, onSelect)

    fun closeDialog(action: () -> Unit): PGDialog =
        PGDialog.yesno(context, context.getString(R.string.areYouSure), "You will be logged out on this device.", true, action)

    fun cannotSyncDialog(): PGDialog =
        PGDialog.ok(context, context.getString(R.string.oops), "Open a console first, then sync its collection from here.")

    fun didTapLogout() = LoginCoordinator.logout(collectorApp)

    fun didTapNickNameDescriptionField() {
        // The flag takes the login state rather than simply true, so a tap while logged out leaves
        // editing off.
        editNickNamePossible = LoginCoordinator.userLoggedIn()
    }

    fun nickNameDescriptionText(): String = Preferences.nickName()?.let { "Nickname: $it" } ?: "Tap here to set a nickname"

    /**
     * Stores the nickname at once and sends it to the account (access.php, setNickname). If the
     * server does not take it, the previous nickname is put back and an error is shown.
     */
    fun didUpdateNickName(nickName: String) {
        // Editing is switched off before any check, so even empty input or a missing auth input
        // ends edit mode.
        editNickNamePossible = false
        val newNickName = nickName.trim()
        val authInput = SyncManagerDatasource.authInput(collectorApp)
        // Input that is only whitespace trims to empty and is ignored, as is a user without an
        // auth input. Nothing is stored or sent in either case.
        if (newNickName.isEmpty() || authInput == null) return

        val previousNickName = Preferences.nickName()
        // The new nickname is stored before the request so the screen shows it at once; onFailure
        // undoes this.
        Preferences.setNickName(newNickName)
        // Example: with A stored, a rejected B puts A back. If no nickname was stored before, the
        // nickname is cleared instead.
        val onFailure = {
            previousNickName?.let { Preferences.setNickName(it) } ?: Preferences.clearNickName()
            PGDialog.ok(context, context.getString(R.string.oops), context.getString(R.string.serviceRetrievalError)).show()
        }
        val nickNameRequest = object : PGRequest<Boolean> {
            override val request: Request = PGJSONRequestBuilder.request(
                NetworkCaller.networkAddress(PGUserLoginRequest.endpoint, NetworkCaller.Host.Sync, true),
                UserActionInput.newContainer(authInput, UserActionInput.Action.UpdateNickName, newNickName)
            )
            override val transformer: (String) -> Boolean = { json ->
                (Parser().parse(StringBuilder(json)) as? JsonObject)?.pgString("result") == "ok"
            }
        }
        // onFailure handles both a reply that is not accepted and a failed call, so either one
        // restores the previous nickname.
        NetworkCaller.call(nickNameRequest, GlobalSessionManager.httpClient, { accepted -> if (!accepted) onFailure() }, onError = onFailure)
    }
}
