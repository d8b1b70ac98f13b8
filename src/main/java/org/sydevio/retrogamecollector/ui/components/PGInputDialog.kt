/*
 * Shows a single-field text input dialog with Save, Cancel and an optional Delete button, then
 * raises the soft keyboard. Save passes the field's text to onConfirm, and Delete calls onDelete.
 * Cancel and tapping outside both just close the dialog.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.sydevio.retrogamecollector.R

class PGInputDialog(val context: Context) {
    fun show(title: String, hint:String, onConfirm: (text:String) -> Unit, onDelete:(() -> Unit)? = null) {
        val view = LayoutInflater.from(this.context).inflate(R.layout.input_dialog,null)

        view.findViewById<TextView>(R.id.dialogTitle).text = title
        view.findViewById<EditText>(R.id.inputTextField).hint = hint

        val builder = AlertDialog.Builder(context)

        builder.setView(view)

        builder
            .setCancelable(true)
            .setPositiveButton(this.context.getString(R.string.save)) { _,_ -> onConfirm(view.findViewById<EditText>(R.id.inputTextField).text.toString()) }
            .setNeutralButton(this.context.getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }

        // The Delete button exists only when a delete callback is supplied.
        if (onDelete != null) {
            builder.setNegativeButton(this.context.getString(R.string.delete)) { _, _ -> onDelete() }
        }

        // create alert dialog
        val alertDialog = builder.create()

        // show it
        alertDialog.show()

        // AlertDialog buttons are created during show(), so they can only be fetched and coloured
        // after the dialog is shown.
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)

        positiveButton.setTextColor(this.context.resources.getColor(R.color.colorPrimaryDark))
        negativeButton.setTextColor(this.context.resources.getColor(R.color.alizarin))
        neutralButton.setTextColor(this.context.resources.getColor(R.color.colorPrimaryDark))

        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The no-argument Handler binds to the calling thread's Looper, so show must run on a
        // looper thread such as the main thread. The 100 ms delay gives the dialog window time to
        // attach before the keyboard is requested for the field.
        Handler().postDelayed({
            inputManager.showSoftInput(view.findViewById<EditText>(R.id.inputTextField), 0)
        }, 100)
    }
}
