/*
 * Drives the custom-game form. It builds the form elements from the game being edited, or from
 * defaults, and records changes as the form reports them by tag. On save it either updates the
 * existing game or creates a new one through the console's CollectionManager. The state fields
 * start from editableGame and change only through didUpdate and setShouldReport, so
 * validateAndSave always works on the last values the form reported.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.util.PGDialog

/**
 * Adds a custom game to collectorApp, or edits editableGame when one is given. The form shows
 * inputs in order; a form element's tag is its index there.
 */
class AddCustomGameActivityViewModel(
    val activity: Context,
    private val editableGame: Game?,
    val collectorApp: CollectorApp
) {
    // region fixed ui properties
    val headerTitle: String = editableGame?.name ?: activity.getString(R.string.addCustomGame)
    val headerDescription: String = collectorApp.regionalName()
    val headerRightButtonTitle: String = activity.getString(R.string.save)
    /**
     * Shows a plus icon for a new game and a pencil when editing.
     */
    val headerIcon: Drawable = IconDrawable(activity, if (editableGame == null) FontAwesomeIcons.fa_plus else FontAwesomeIcons.fa_pencil)
        .colorRes(R.color.clouds)
        .actionBarSize()
    // endregion

    // region state
    private var name: String? = editableGame?.name
    private var publisher: String? = editableGame?.publisher
    /**
     * A new game starts with the Game media type.
     */
    private var mediaType: GameMediaType = editableGame?.mediaType ?: GameMediaType.Game
    /**
     * This is set through setShouldReport rather than didUpdate, and it is used only when adding a
     * game.
     */
    private var shouldReport = false

    // The media types a custom game can take, in the order the drop-down lists them
    private val mediaTypes = listOf(GameMediaType.Game, GameMediaType.Consoles, GameMediaType.Controllers, GameMediaType.Accessories)
    /**
     * This list is index-aligned with mediaTypes: the name at index i labels mediaTypes[i]. That
     * alignment is how a selected name maps back to a type, and how the current type finds its
     * default name.
     */
    private val mediaTypeNames = listOf(R.string.game, R.string.consoles, R.string.controllers, R.string.accessories)
        .map { activity.getString(it) }

    /**
     * The report switch is offered only when adding a game.
     */
    val inputs: List<FormElement> = listOfNotNull(
        FormElement.TextInput(activity.getString(R.string.name), name, Identifier.Name),
        FormElement.TextInput(activity.getString(R.string.publisher), publisher, Identifier.Publisher),
        FormElement.DropDownInput(
            activity.getString(R.string.mediaType),
            mediaTypeNames,
            mediaTypeNames.getOrNull(mediaTypes.indexOf(mediaType))
        ),
        if (editableGame == null) FormElement.SwitchInput(activity.getString(R.string.reportIssue)) else null
    )
    // endregion

    // region event handlers
    fun didUpdate(tag: Int, value: Any?) {
        // Tags follow the order of inputs: 0 is the name, 1 the publisher, 2 the media type, and 3
        // the report switch when adding. An unknown tag gives null and is ignored, and so is the
        // switch here.
        when (val element = inputs.getOrNull(tag)) {
            is FormElement.TextInput -> when (element.identifier) {
                // A value that is not a String clears the field, which then fails validation on
                // save.
                Identifier.Name -> name = value as? String
                Identifier.Publisher -> publisher = value as? String
            }
            is FormElement.DropDownInput -> mediaTypes.getOrNull(mediaTypeNames.indexOf(value))?.let { mediaType = it }
            else -> {}
        }
    }

    fun setShouldReport(report: Boolean) {
        shouldReport = report
    }

    /**
     * Returns the dialog to show when the input is not valid, or null once the game is saved.
     * A new game that is to be reported opens the contact screen for it.
     */
    fun validateAndSave(): PGDialog? {
        // Example: a name of "  " trims to empty and returns the missing-fields dialog, and
        // nothing is saved.
        val myName = name?.trim()
        if (myName.isNullOrEmpty()) {
            return PGDialog.ok(activity, activity.getString(R.string.oops), activity.getString(R.string.fieldsNotFilledIn))
        }
        // A missing publisher is saved as an empty string, never as null.
        val myPublisher = publisher?.trim() ?: ""
        val manager = SessionManager.collectionManager(collectorApp)

        if (editableGame != null) {
            // The collection's own instance is changed, so lists showing it see the new values.
            val game = manager.gameWith(editableGame.mediaId) ?: editableGame
            game.name = myName
            game.publisher = myPublisher
            game.mediaType = mediaType
            manager.didUpdateGameState(game, true)
        } else {
            // The returned game is the one passed to the contact screen when the user asked to
            // report it.
            val game = manager.addCustomGame(myName, myPublisher, mediaType)
            if (shouldReport) {
                ActivityCoordinator.openContact(activity, game, collectorApp)
            }
        }
        return null
    }
    // endregion

    // region helper types
    enum class Identifier {
        Name,
        Publisher
    }

    sealed class FormElement(val title: String) {
        class TextInput(title: String, val defaultValue: String?, val identifier: Identifier) : FormElement(title)
        class SwitchInput(title: String) : FormElement(title)
        class DropDownInput(title: String, val options: List<String>, val defaultValue: String?) : FormElement(title)
    }
    // endregion
}
