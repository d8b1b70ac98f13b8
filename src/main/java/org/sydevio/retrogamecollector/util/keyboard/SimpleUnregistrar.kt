/*
 * Removes one global layout listener from an activity's root view when asked. It holds the
 * activity and the listener only through weak references, so a pending unregistrar keeps neither
 * of them from being garbage collected.
 */
package org.sydevio.retrogamecollector.util.keyboard

import android.app.Activity
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import java.lang.ref.WeakReference

class SimpleUnregistrar(activity: Activity, globalLayoutListener: OnGlobalLayoutListener) :
    Unregistrar {
    private val activityWeakReference: WeakReference<Activity>
    private val onGlobalLayoutListenerWeakReference: WeakReference<OnGlobalLayoutListener>

    init {
        activityWeakReference = WeakReference(activity)
        onGlobalLayoutListenerWeakReference = WeakReference(globalLayoutListener)
    }

    override fun unregister() {
        val activity = activityWeakReference.get()
        val onGlobalLayoutListener = onGlobalLayoutListenerWeakReference.get()
        // If either reference has already been collected, the removal is skipped.
        if (null != activity && null != onGlobalLayoutListener) {
            KeyboardVisibilityEvent.getActivityRoot(activity).viewTreeObserver
                .removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
        // Clearing both references makes any later call do nothing.
        activityWeakReference.clear()
        onGlobalLayoutListenerWeakReference.clear()
    }
}
