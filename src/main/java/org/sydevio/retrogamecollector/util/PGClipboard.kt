/*
 * Copies text to the system clipboard and hands back a confirmation dialog for the caller to show.
 */
package org.sydevio.retrogamecollector.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import org.sydevio.retrogamecollector.R

class PGClipboard {
    companion object {
        /**
         * Puts the text on the system clipboard and returns a dialog, not yet shown, that confirms
         * the copy and repeats the text.
         */
        fun copyToClipboard(context: Context, text: String): PGDialog {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text is used both as the clip's label and as its content.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
            // The dialog's title is the success string and its message is the copied text.
            return PGDialog.ok(context, context.getString(R.string.success), text)
        }
    }
}
