package org.sydevio.retrogamecollector.ui.overview

/**
 * Receives billing readiness and every purchase outcome; the purchase info may be null.
 */
interface PGBillingManagerDelegate {

  fun onBillingReady()

  /*
   * This is called in case of successful or other purchases
   */
  fun onPurchaseFinished(
    purchaseResult: PGBillingManager.PurchaseResult,
    responseCode: Int,
    purchase: PGBillingManager.PurchaseInfo?
  )
}
