/*
 * Runs an action once intervalMillis has passed, on a handler bound to the main looper, and can
 * repeat it; start or extend cancels anything pending and restarts the delay, while destroy drops
 * the runnable so later starts run nothing.
 */
package org.sydevio.retrogamecollector.util

import android.os.Handler
import android.os.Looper

class ExtendableTimer(
    private val action: () -> Unit,
    var intervalMillis: Long,
    mainThread: Boolean = false,
    autoStart: Boolean = true,
    private val repeats: Boolean = false
) {
    /**
     * When repeats is set, each run schedules the next one through start.
     */
    private var runnable: Runnable? = Runnable {
        action()
        if (repeats) start()
    }
    private val handler : Handler

    init {
        if(Looper.myLooper() == null) {
            Looper.prepare()
        }

        handler = Handler(Looper.getMainLooper())

        if (autoStart) {
            start()
        }
    }

    fun start() {
        stop()
        handler.postDelayed({
            this.runnable?.let {
                handler.post(it)
            }
        }, intervalMillis)
    }

    fun extend() {
        start()
    }

    fun stop() {
        runnable?.let { handler.removeCallbacks(it) }
        // Clears everything posted through this handler, including the delayed lambda from start,
        // which removing the runnable alone would miss.
        handler.removeCallbacksAndMessages(null)
        handler.removeMessages(0)
    }

    fun destroy() {
        stop()
        runnable = null
    }
}
