/*
 * Runs two startup checks that can end the process: an expiry check against a fixed date and a
 * checksum over the package name. Each failing check shows an OK dialog that exits on confirm. It
 * also schedules an exit on the main looper five seconds later, so the app closes even if the
 * dialog is ignored. The checksum check still runs after the expiry branch fires.
 */
package org.sydevio.retrogamecollector.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.GregorianCalendar
import kotlin.system.exitProcess
import org.sydevio.retrogamecollector.R

class SafetyChecker {

    companion object {
        val expirationDate = GregorianCalendar(2024, 10, 10).time

        fun check(activity: Activity) {
            // A destroyed activity cannot host the dialogs, so nothing is checked.
            if (activity.isDestroyed)
                return

            val currentDate = Date()

            if (daysSince(expirationDate, currentDate) >= 0) {
                PGDialog.ok(
                    activity,
                    activity.getString(R.string.oops),
                    activity.getString(R.string.applicationExpired)
                ) {
                    exitProcess(0)
                }.show()

                Handler(Looper.getMainLooper()).postDelayed({
                    exitProcess(0)
                }, 5000L)
            }

            // Checksum over the package name to detect a repackaged app
            var challenge = 12
            for (chr in activity.packageName.withIndex()) {
                // Even indices add the uppercased character code plus 5; other indices add the
                // code times 2 when divisible by 3 and times 5 otherwise.
                if (chr.index % 2 == 0) {
                    challenge += (chr.value).uppercaseChar().code + 5
                } else if (chr.index % 3 == 0) {
                    challenge += (chr.value.code) * 2
                } else {
                    challenge += (chr.value.code) * 5
                }
            }

            if (challenge != 8227) {
                PGDialog.ok(
                    activity,
                    activity.getString(R.string.oops), activity.getString(R.string.applicationIssue)
                ) {
                    exitProcess(0)
                }.show()

                Handler(Looper.getMainLooper()).postDelayed({
                    exitProcess(0)
                }, 5000L)
            }
        }
    }
}
