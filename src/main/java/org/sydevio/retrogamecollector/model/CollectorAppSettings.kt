package org.sydevio.retrogamecollector.model

import android.content.Context
import org.sydevio.retrogamecollector.R
import java.util.Locale

/**
 * Branch order matters: the sub-app B check wins over content type, and content type wins over
 * prefs_MEDIATYPE.
 */
fun CollectorAppSettings.mediaType(context: Context, game: Game?): String {
    // Requires a non-empty B name. A null game yields a null subApp, which never equals it.
    return if (prefs_SUBAPPNAME_B.isNotEmpty() && game?.subApp == prefs_SUBAPPNAME_B) {
        prefs_MEDIATYPE_B
    } else if (prefs_ContentType == CollectorAppSettings.ContentType.Magazine) {
        context.getString(R.string.magazine)
    } else if (prefs_ContentType == CollectorAppSettings.ContentType.Card) {
        "card"
    } else if (prefs_MEDIATYPE == "Disc") {
        context.getString(R.string.disc)
    } else if (prefs_MEDIATYPE == "Disk") {
        context.getString(R.string.disk)
    } else if (prefs_MEDIATYPE == "Cart") {
        context.getString(R.string.cart)
    } else if (prefs_MEDIATYPE == "Game") {
        // Capitalize the first letter
        context.getString(R.string.game).replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString() }
    } else {
        // Unrecognised media types are returned verbatim, without localisation.
        prefs_MEDIATYPE
    }
}
