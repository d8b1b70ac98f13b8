/*
 * Decides when to ask a user who has purchased the app for a rating. The first call builds a Rate
 * prompt and calls its count(), which happens only once per RatingCheck instance. Every call then
 * reads the stored launch count. Once that count reaches triggerCount, the call starts the Play
 * in-app review flow and resets the count to zero. The threshold check here reads only
 * launch_count.
 */
package org.sydevio.retrogamecollector.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory
import com.pixplicity.generate.Rate
import java.util.concurrent.TimeUnit
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.CollectorApp

// Rate 1.1.2 can neither tell how many counts remain before its trigger nor reset them. It keeps the
// count under "launch_count" in its "pirate" preferences, so both are read and reset there.
private const val triggerCount = 15
private fun rateCounter(activity: Activity) = activity.getSharedPreferences("pirate", Context.MODE_PRIVATE)

class RatingCheck(collectorApp: CollectorApp) {
    private val ratingAllowed = PurchaseValidator.isPurchased(collectorApp)
    private val useInAppRating: Boolean = true

    private var rate: Rate? = null

    fun readyToDisplayRating(activity: Activity) {
        // Users without a purchase never see a rating request.
        if (!ratingAllowed)
            return

        if (rate == null) {
            rate = Rate.Builder(activity)
                .setTriggerCount(triggerCount)
                .setNeverAgainText(activity.getString(R.string.doNotAskAgain))
                .setMinimumInstallTime(TimeUnit.DAYS.toMillis(7).toInt())
                .setMessage(activity.getString(R.string.ratingRequest))
                .setFeedbackAction(Uri.parse("mailto:support@retro-collector.example"))
                .setPositiveButton(activity.getString(R.string.sure))
                .setCancelButton(activity.getString(R.string.noThanks))
                .setNegativeButton(activity.getString(R.string.giveFeedback))
                .build()

            rate?.count()
        }

        rate?.let {
            if (rateCounter(activity).getInt("launch_count", 0) >= triggerCount) {
                if (useInAppRating) {
                    showInAppRating(activity)
                    // The count is reset as soon as the review request starts, whether or not the
                    // flow later succeeds, so the next prompt needs triggerCount more counts.
                    rateCounter(activity).edit().putInt("launch_count", 0).apply()
                } else {
                    rate?.showRequest()
                }
            }
        }
    }

    private fun showInAppRating(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // The request completes asynchronously; on failure nothing is shown and no retry happens.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
