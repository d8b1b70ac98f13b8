/*
 * Lets a host hear of cover taps and changed covers.
 */
package org.sydevio.retrogamecollector.ui.components

import android.widget.ImageView

interface GameCoverFragmentDelegate {
    fun didSelectCover(coverView: ImageView)
    fun didUpdateCover()
}
