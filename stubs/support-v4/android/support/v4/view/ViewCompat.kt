// Stand-in for the old support library's android.support.v4.view.ViewCompat (support-v4 22.2.1 is not served):
// only the two calls that Iconify's widgets make, answered by the platform's own View methods.
package android.support.v4.view

import android.view.View

object ViewCompat {
    @JvmStatic
    fun isAttachedToWindow(view: View): Boolean = view.isAttachedToWindow

    @JvmStatic
    fun postOnAnimation(view: View, action: Runnable) = view.postOnAnimation(action)
}
