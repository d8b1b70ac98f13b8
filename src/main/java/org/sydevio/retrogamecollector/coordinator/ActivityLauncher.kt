package org.sydevio.retrogamecollector.coordinator

import org.sydevio.retrogamecollector.ui.PGBaseActivity

/**
 * Class to launch activities named in the intent extras
 */
class ActivityLauncher : PGBaseActivity() {
    companion object {
        const val intentActivityName = "activityName"
        const val auctionWatch = "auctionwatch"
    }

    /**
     * finish() does not end this method; a null name only fails the comparison below, and any
     * other unmatched name leaves this activity open.
     */
    override fun onStart() {
        super.onStart()
        val focusedComponent: String? = intent.getStringExtra(intentActivityName)
        if (focusedComponent == null) {
            // this activity is just the launcher
            finish()
        }
        if (focusedComponent == auctionWatch) {
            ActivityCoordinator.openAuctionWatch(this, true)
        }
    }
}
