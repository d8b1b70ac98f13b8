package org.sydevio.retrogamecollector.util.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener

/**
 * File-private ratio; for example, 0.15 of a 2000 px height is 300 px.
 */
private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15

/**
 * Tells a listener when the soft keyboard opens or closes. The keyboard counts as open while the
 * visible window frame leaves more than KEYBOARD_MIN_HEIGHT_RATIO of the root view's height
 * covered.
 */
object KeyboardVisibilityEvent {
    /**
     * The listener hears each change after each layout pass, not the state at registration.
     */
    fun setEventListener(activity: Activity, listener: KeyboardVisibilityEventListener): Unregistrar {
        val root = getActivityRoot(activity)
        val layoutListener = object : OnGlobalLayoutListener {
            private val visibleFrame = Rect()
            private var wasOpen = false

            override fun onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visibleFrame)
                val height = root.rootView.height
                val isOpen = height - visibleFrame.height() > height * KEYBOARD_MIN_HEIGHT_RATIO
                if (isOpen != wasOpen) {
                    wasOpen = isOpen
                    listener.onVisibilityChanged(isOpen)
                }
            }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        return SimpleUnregistrar(activity, layoutListener)
    }

    fun getActivityRoot(activity: Activity): View =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
}
