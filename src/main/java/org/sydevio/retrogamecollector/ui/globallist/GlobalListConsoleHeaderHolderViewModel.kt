/*
 * Supplies the title, background color and icon for a console header row. The title and color are
 * computed once, when the model is built. The icon is fetched on request on the IO dispatcher in
 * GlobalScope, so the fetch is not tied to any screen's lifetime. The result, which may be null,
 * is handed to the callback on the main thread.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.overview.AppIconDatasource
import org.sydevio.retrogamecollector.ui.overview.ConsoleColorDatasource

class GlobalListConsoleHeaderHolderViewModel(
    context: Context,
    private val collectorApp: CollectorApp,
    private val appIconDatasource: AppIconDatasource
) {

    val title = collectorApp.regionalName()
    val backgroundColor = ConsoleColorDatasource.colorFor(collectorApp, context)

    fun loadConsoleImage(onLoad: (drawable: Drawable?) -> Unit) {
        val originalIdentifier = collectorApp.identifier

        GlobalScope.launch(Dispatchers.IO) {
            val image = appIconDatasource.requestIconFor(collectorApp.identifier)

            // The app's identifier does not change here; the holder drops an icon that arrives
            // after it was rebound to another console.
            if (collectorApp.identifier != originalIdentifier) {
                return@launch
            }

            // Posting through the main looper lets onLoad change views, which is only allowed on
            // the UI thread.
            val mainThread = Handler(Looper.getMainLooper())

            /* stuff that updates the ui */
            mainThread.post {
                onLoad(image)
            }
        }
    }
}
