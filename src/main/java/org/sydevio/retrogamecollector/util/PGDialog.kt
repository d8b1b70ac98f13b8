/*
 * Builds and shows a PrettyDialog with a title, an optional message and styled buttons. The
 * companion factories assemble common button sets (a single OK, a yes/no pair, or a list of
 * entries with an optional cancel) and return a PGDialog that is not yet shown, so callers must
 * call show. show does nothing for a finishing Activity and otherwise posts the dialog's
 * construction to the main looper. Each button runs its action first and then dismisses the dialog
 * if autoDismiss is set.
 */
package org.sydevio.retrogamecollector.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import libs.mjn.prettydialog.PrettyDialog
import libs.mjn.prettydialog.PrettyDialogCallback

import org.sydevio.retrogamecollector.R

/**
 * When allowAlternativeDismiss is false, show clears the icon callback and turns off background
 * dismissal.
 */
class PGDialog(
    val context: Context,
    private val title: String,
    val message: String?,
    private val buttons: List<ButtonContent>,
    val allowAlternativeDismiss: Boolean = true
) {
    /**
     * A null action gives a button that only closes the dialog, or does nothing at all when
     * autoDismiss is false.
     */
    data class ButtonContent(
        val title: String,
        val type: ButtonType = ButtonType.Default,
        val action: (() -> Unit)? = null,
        val autoDismiss: Boolean = true
    )

    enum class ButtonType {
        Default, Neutral, Destructive, Positive;

        /**
         * Returns color resource ids, not resolved colors; show passes them to
         * PrettyDialog.addButton. Only Neutral pairs asbestos text with a clouds background.
         */
        fun textColor(): Int {
            return when (this) {
                Default, Destructive, Positive -> R.color.clouds
                Neutral -> R.color.asbestos
            }
        }

        fun backgroundColor(): Int {
            return when (this) {
                Default -> R.color.belizeHole
                Neutral -> R.color.clouds
                Destructive -> R.color.alizarin
                Positive -> R.color.positiveDark
            }
        }
    }
    companion object {
        fun ok(context: Context, title: String, message: String, action: (() -> Unit)? = null ): PGDialog {
            // The button takes the Default type and autoDismiss, so a tap runs the action and then
            // closes the dialog.
            val okButton =  ButtonContent(context.getString(R.string.ok), action = action)
            return PGDialog(context, title, message, listOf(okButton))
        }

        fun yesno(
            context: Context,
            title: String,
            message: String,
            destructiveYes: Boolean = false,
            confirmationAction: () -> Unit
        ): PGDialog {
            // With destructiveYes true, yes is Destructive and no is Default; with false, yes is
            // Default and no is Neutral.
            val yesButton = ButtonContent(
                context.getString(R.string.yes),
                if (destructiveYes) ButtonType.Destructive else ButtonType.Default,
                confirmationAction
            )
            // The no button has no action, so tapping it only closes the dialog.
            val noButton = ButtonContent(
                context.getString(R.string.no),
                if (destructiveYes) ButtonType.Default else ButtonType.Neutral
            )

            return PGDialog(context, title, message, listOf(yesButton, noButton))
        }

        fun list(
            context: Context,
            title: String,
            message: String,
            entries: List<String>,
            canCancel: Boolean = true,
            autoDismissEntries: Boolean = true,
            selectAction: (selectedEntry: String) -> Unit
        ): PGDialog {
            val buttons: MutableList<ButtonContent> = mutableListOf()
            // Each entry becomes a Default button that passes its own text to selectAction, so
            // duplicate entries give buttons that cannot be told apart.
            entries.forEach { entry ->
                buttons.add(
                    ButtonContent(entry, action = { selectAction(entry) }, autoDismiss = autoDismissEntries)
                )
            }
            if (canCancel) {
                // Cancel is appended last and always auto-dismisses, whatever autoDismissEntries
                // is.
                buttons.add(ButtonContent(context.getString(R.string.cancel), ButtonType.Neutral))
            }

            return PGDialog(context, title, message, buttons)
        }
    }

    fun show() {
        (context as? Activity)?.apply {if (isFinishing) return }

        Handler(Looper.getMainLooper()).post {
            val dialog = PrettyDialog(context).setTitle(title)

            if (!allowAlternativeDismiss) {
                dialog.setIconCallback(null)
                dialog.setBackgroundDismiss(false)
            }

            message?.let {
                dialog.setMessage(it)
            }

            buttons.forEach { button ->
                dialog.addButton(button.title, button.type.textColor(), button.type.backgroundColor(), PrettyDialogCallback {
                    // The action runs while the dialog is still showing; dismissal follows it.
                    button.action?.invoke()

                    if (button.autoDismiss) {
                        dialog.dismiss()
                    }
                })
            }

            dialog.show()
        }
    }
}
