/*
 * Starts a chosen animation on a view. Flip, the only type, starts a new FlipAnimation on every
 * call.
 */
package org.sydevio.retrogamecollector.util

import android.view.View

class PGAnimate {
    enum class Animation {
        Flip,
    }

    companion object {
        fun animate(view: View, animationType: Animation) {
            when (animationType) {
                Animation.Flip -> {
                    view.startAnimation(FlipAnimation())
                }
            }
        }
    }
}
