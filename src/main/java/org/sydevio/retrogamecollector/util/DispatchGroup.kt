package org.sydevio.retrogamecollector.util

import java.util.Date
import java.util.concurrent.TimeUnit

/*
    DispatchGroup is meant to work similar than Apple Dispatch Group
*/
class DispatchGroup {
    private var count = 0
    @Synchronized fun enter() { count += 1 }
    @Synchronized fun leave() { count -= 1; notifyGroup() }

    // Useful for thread where request is done
    // NOT recommended for main thread where request is done
    // You can specific a time out. If waiting time is longer than max waiting time, stop waiting
    fun waitUntilFinished(maxWaitingSeconds: Int? = null) {
        val currentDate = Date()
        var ready = false
        // If count is already zero the callback fires right here, so the loop exits after one
        // sleep.
        notify { ready = true }
        while (!ready) {
            Thread.sleep(50)

            if (maxWaitingSeconds != null) {
                // Elapsed time is cut to whole seconds, so a limit of 2 stops waiting only once
                // 2000 ms have passed.
                ready = TimeUnit.MILLISECONDS.toSeconds(Date().time - currentDate.time) >= maxWaitingSeconds

                if (ready) {
                    // After a timeout the count is reset to zero, so later enters start fresh.
                    count = 0
                }
            }
        }
    }

    private var r: (() -> Unit)? = null
    fun notify(r: () -> Unit) { this.r = r ; notifyGroup()}
    /**
     * Runs the pending callback once count reaches zero or below, then drops it so it never fires
     * twice.
     */
    private fun notifyGroup() { if(count <= 0) { r?.invoke(); r = null } }
}
