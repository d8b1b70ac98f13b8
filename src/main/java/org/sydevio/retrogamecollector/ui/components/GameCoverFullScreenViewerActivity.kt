/*
 * Shows a game cover drawable full screen in a zoomable PhotoView and reports back which action
 * the user picked. The caller passes the drawable, and optionally whether export is offered, as
 * intent objects under the companion keys. Edit and Export end the activity with RESULT_OK and an
 * Action stored under intentResultAction. Tapping the image or the bottom bar closes it without
 * setting a result.
 */
package org.sydevio.retrogamecollector.ui.components

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.github.chrisbanes.photoview.PhotoView
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class GameCoverFullScreenViewerActivity : FragmentActivity() {
    enum class Action { Edit, Export }

    companion object {
        const val intentInputCover = "coverImage"
        const val intentResultAction = "GameCoverFullScreenResultAction"

        const val intentShowExport = "showExport"
    }

    // region Life Cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.game_cover_fullscreenviewer_activity)

        val intent = this.intent

        // Both reads use safe casts, so a missing or wrongly typed object becomes null; the export
        // flag then falls back to false.
        val coverImage = (intent.objectFor(intentInputCover) as? Drawable)
        val showExport = (intent.objectFor(intentShowExport) as? Boolean) ?: false

        // With nothing to display the activity closes before any view is wired, and the caller
        // gets no result data.
        if (coverImage == null) {
            this.finish()
            return
        }

        // GONE rather than INVISIBLE lets the bottom bar lay out as if the export button were
        // absent.
        this.findViewById<IconButton>(R.id.exportButton).visibility = if (showExport) View.VISIBLE else View.GONE

        this.findViewById<PhotoView>(R.id.coverImageView).setImageDrawable(coverImage)

        // Leaving through back skips setResult, so the caller sees the default RESULT_CANCELED and
        // no Action.
        this.findViewById<PhotoView>(R.id.coverImageView).setOnClickListener { super.onBackPressed() }

        this.findViewById<IconButton>(R.id.editButton).setOnClickListener {
            val resultIntent = Intent()
            resultIntent.addObject(intentResultAction, Action.Edit)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        this.findViewById<IconButton>(R.id.exportButton).setOnClickListener {
            val resultIntent = Intent()
            resultIntent.addObject(intentResultAction, Action.Export)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        this.findViewById<LinearLayout>(R.id.bottomBar).setOnClickListener {
            super.onBackPressed()
        }
    }
    // endregion Life Cycle
}
