/*
 * Backs a form for creating, renaming, retyping or deleting one custom collection, holding the
 * edited name and media type until they are saved. The form elements are built once at
 * construction, and the screen reports each change through didUpdate using the element's index in
 * inputs. validateAndSave checks the name and then sends an add request when there is no existing
 * collectorApp, or an update request when there is one. Deleting goes through didUpdate on the
 * Delete element. Both paths set showSpinner and call onUpdateView before a network call, then
 * refresh session data and call completion with null on success or with an error dialog.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import java.util.Locale
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.SyncManagerDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGCustomCollectionAddRequest
import org.sydevio.retrogamecollector.services.PGCustomCollectionRemoveRequest
import org.sydevio.retrogamecollector.services.PGCustomCollectionUpdateRequest
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.formatted

class CustomConsoleConfigActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp?,
    collectionType: CollectorApp.CustomConsoleType?,
) {
    // region fixed ui properties
    val headerTitle = context.getString(R.string.customCollection)
    val headerDescription = context.getString(R.string.customCollectionDescriptions)
    val headerRightButtonTitle = context.getString(R.string.save)
    var showSpinner = false

    // endregion

    // region variable ui properties and state variables
    private var name: String? = collectorApp?.regionalName()
    /**
     * The existing collection's type wins, then the type passed in, then Game, so a new form with
     * no type given starts as Game.
     */
    private var mediaType: CollectorApp.CustomConsoleType = collectorApp?.customConsoleType
        ?: collectionType
        ?: CollectorApp.CustomConsoleType.Game
    /**
     * Element order fixes the indexes didUpdate receives: 0 is the name, 1 is the media type, and
     * 2 is Delete, which exists only when editing an existing collectorApp.
     */
    val inputs: List<FormElement> = run {
        val options = CollectorApp.CustomConsoleType.values()
            .map { DropDownItem(it, context) }
        listOf(
            FormElement.TextInput(
                context.getString(R.string.name),
                name,
                Identifier.Name
            ),
            FormElement.DropDownInput(
                context.getString(R.string.mediaType),
                options.find { it.mediaType == mediaType },
                options,
            ),
            collectorApp?.let { FormElement.Delete(context.getString(R.string.delete)) }
        ).filterNotNull()
    }

    /**
     * Reads the current mediaType, so the icon follows the dropdown once the caller asks for it
     * again.
     */
    fun iconImage(): Drawable? =
        IconDrawable(context, mediaType.icon())
            .colorRes(R.color.clouds)
            .actionBarSize()

    // endregion

    // region event handlers

    fun didUpdate(
        index: Int,
        value: Any?,
        onUpdateView: () -> Unit,
        completion: (PGDialog?) -> Unit
    ) {
        val element = inputs[index]
        // When the element and value types don't match, no branch runs and completion is never
        // called.
        when {
            element is FormElement.TextInput && value is String -> {
                when (element.identifier) {
                    Identifier.Name -> {
                        name = value
                    }
                }
                completion(null)
            }
            element is FormElement.DropDownInput && value is DropDownItem -> {
                mediaType = value.mediaType
                completion(null)
            }
            element is FormElement.Delete -> {
                // The spinner is turned on before the request and turned off inside the callback,
                // so completion always runs after the spinner is hidden.
                showSpinner = true
                onUpdateView()
                requestDeletion {
                    showSpinner = false
                    onUpdateView()
                    completion(it)
                }
            }
        }
    }

    private fun requestDeletion(completion: (PGDialog?) -> Unit) {
        // Delete is only added to inputs when collectorApp is non-null, so this early return is
        // not reached from the form.
        val myCollector = collectorApp ?: return
        // Without auth input there is no request; the user gets a not-signed-in dialog.
        val auth = SyncManagerDatasource.authInput(null) ?: run {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.notSignedIn)
                )
            )
            return
        }

        val onError = {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.serviceRetrievalError)
                )
            )
        }
        val request = PGCustomCollectionRemoveRequest(auth, myCollector.settings.prefs_SHORTAPPID)
        NetworkCaller.call(
            request,
            client = GlobalSessionManager.httpClient,
            onResponse = { succeeded ->
                if (succeeded) {
                    // The steps are chained: mark the collection for refresh, delete its local
                    // collection manager, clear managers needing refresh, and reload the custom
                    // consoles list. Completion runs only after the last step.
                    SessionManager.markAsNeedingRefresh(myCollector)
                    SessionManager.collectionManager(myCollector).delete {
                        SessionManager.clearCollectionManagersNeedingRefresh {
                            SessionManager.customCollectionDatasource.updateCustomConsoles(
                                null,
                                context
                            ) {
                                completion(null)
                            }
                        }
                    }
                } else {
                    onError()
                }
            },
            onError = onError,
        )
    }

    fun validateAndSave(
        onUpdateView: () -> Unit,
        completion: (PGDialog?) -> Unit
    ) {
        // The fields are copied into locals so later edits cannot change the values being
        // validated and sent.
        val myName = name
        val myMediaType = mediaType
        if (myName.isNullOrBlank()) {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.fieldsNotFilledIn)
                )
            )
            return
        }
        // Only digits, letters, whitespace and the punctuation listed in the class are accepted.
        // The field name is lowercased and inserted into the invalid-characters message.
        if (!myName.matches("[0-9\\p{L}-`‘.’':&()\\s]*".toRegex())) {
            val fieldName = context.getString(R.string.name).lowercase(Locale.getDefault())
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    formatted(context.getString(R.string.invalidCharactersIn), fieldName)
                )
            )
            return
        }
        // Accepts 4 to 99 characters. For example, "NES" (3) is rejected and "SNES" (4) passes.
        if (myName.length <= 3 || myName.length >= 100) {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.invalidNameWarning)
                )
            )
            return
        }
        val auth = SyncManagerDatasource.authInput(null) ?: run {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.notSignedIn)
                )
            )
            return
        }

        // The error path hides the spinner after showing the dialog, unlike the deletion path,
        // where didUpdate hides it.
        val onError = {
            completion(
                PGDialog.ok(
                    context,
                    context.getString(R.string.oops),
                    context.getString(R.string.serviceRetrievalError)
                )
            )
            showSpinner = false
            onUpdateView()
        }

        // The spinner is shown only after every local check passes, so validation failures never
        // flash it.
        showSpinner = true
        onUpdateView()

        val myCollector = collectorApp
        if (myCollector == null) {
            // With no existing collection, the add request is sent, and the value returned by the
            // response is passed to updateCustomConsoles.
            val request = PGCustomCollectionAddRequest(auth, myName, myMediaType)
            NetworkCaller.call(
                request,
                client = GlobalSessionManager.httpClient,
                onResponse = { newlyMade ->
                    SessionManager.customCollectionDatasource.updateCustomConsoles(
                        newlyMade,
                        context
                    ) {
                        showSpinner = false
                        completion(null)
                    }
                },
                onError = onError
            )
        } else {
            // When editing, the request is identified by the collection's short app id and carries
            // the new name and media type.
            val request =
                PGCustomCollectionUpdateRequest(
                    auth,
                    myCollector.settings.prefs_SHORTAPPID,
                    myName,
                    myMediaType
                )
            NetworkCaller.call(
                request,
                client = GlobalSessionManager.httpClient,
                onResponse = { succeeded ->
                    if (succeeded) {
                        // As with deletion, the collection is marked for refresh, and the console
                        // list reloads only after the pending managers are cleared.
                        SessionManager.markAsNeedingRefresh(myCollector)
                        SessionManager.clearCollectionManagersNeedingRefresh {
                            SessionManager.customCollectionDatasource.updateCustomConsoles(
                                myCollector.settings.prefs_SHORTAPPID,
                                context
                            ) {
                                showSpinner = false
                                completion(null)
                            }
                        }
                    } else {
                        onError()
                    }
                },
                onError = onError,
            )
        }
    }

    // endregion

    // region helper types

    enum class Identifier {
        Name
    }

    /**
     * Each subclass is one kind of row in the form: free text, a choice from options, or a delete
     * action.
     */
    sealed class FormElement(val title: String) {
        class TextInput(title: String, val defaultValue: String?, val identifier: Identifier) :
            FormElement(title)

        class DropDownInput(
            title: String,
            val defaultValue: DropDownItem?,
            val options: List<DropDownItem>
        ) : FormElement(title)

        class Delete(title: String) : FormElement(title)
    }

    /**
     * Carries a context so it can build its own label in toString.
     */
    data class DropDownItem(val mediaType: CollectorApp.CustomConsoleType, val context: Context) {
        override fun toString(): String = when (mediaType) {
            CollectorApp.CustomConsoleType.Game -> {
                // The first character is title-cased using the default locale. For example, "game"
                // becomes "Game", and an empty string is returned unchanged.
                val base = context.getString(R.string.game)
                if (base.isNotEmpty()) {
                    val char = base[0]
                    val first = if (char.isLowerCase()) {
                        char.titlecase(Locale.getDefault())
                    } else {
                        char.toString()
                    }
                    "$first${base.substring(1)}"
                } else {
                    base
                }
            }
            CollectorApp.CustomConsoleType.Book -> context.getString(R.string.bookSingle)
            CollectorApp.CustomConsoleType.Movie -> context.getString(R.string.movieSingle)
            CollectorApp.CustomConsoleType.Other -> context.getString(R.string.other)
        }
    }

    // endregion
}
