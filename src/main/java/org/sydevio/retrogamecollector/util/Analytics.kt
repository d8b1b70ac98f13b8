/*
 * Sends Firebase Analytics events, one enum constant per tracked action. log builds the parameter
 * bundle itself and fetches the analytics instance from the application context, so callers need
 * no Context. Several constants share one Firebase event name and are told apart only by the item
 * parameters.
 */
package org.sydevio.retrogamecollector.util

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.sydevio.retrogamecollector.coordinator.CollectorApplication

class Analytics {

    enum class Event {
        PurchaseBundle, PurchaseBundleDiscount, PurchaseConsole,

        Login, SignUp, Youtube,


        EBay, Amazon, EBayDirect,

        SecurityIssueOnStart,

        PurchaseScreen, EBayDirectOverview, RGDArticleRead, RGDOpen,

        QuickStart, MarketOpen,

        AuctionWatchOpen, EBayDirectAuctionWatch, AuctionWatchNotification,
        AuctionWatchEnable, AuctionWatchDisable,

        PurchaseCancel, PurchaseRestored, PurchaseSuccess, PurchaseError;

        /**
         * The when is exhaustive, so a new constant will not compile until it is given a name
         * here. PurchaseBundle, PurchaseBundleDiscount and PurchaseConsole all map to
         * ECOMMERCE_PURCHASE.
         */
        private fun eventType(): String {
            return when(this) {
                EBay -> "ebay"
                Amazon -> "amazon"
                EBayDirect -> "ebayDirect"
                PurchaseScreen -> "purchasescreen"
                EBayDirectOverview -> "ebayDirectOverview"
                RGDArticleRead -> "RGDArticleRead"
                RGDOpen -> "RGDOpen"
                MarketOpen -> "MarketOpen"
                QuickStart -> "QuickStart"
                EBayDirectAuctionWatch -> "ebayDirectAuctionWatch"
                AuctionWatchOpen -> "AuctionWatchOpen"
                PurchaseCancel -> "PurchaseCancel"
                PurchaseRestored -> "PurchaseRestored"
                PurchaseSuccess -> "PurchaseSuccess"
                PurchaseError -> "PurchaseError"
                AuctionWatchNotification -> "AuctionWatchNotification"
                AuctionWatchEnable -> "AuctionWatchEnable"
                AuctionWatchDisable -> "ActionWatchDisable"
                Login -> "LOGIN"
                SignUp -> "SIGNUP"
                PurchaseBundle -> "ECOMMERCE_PURCHASE"
                PurchaseBundleDiscount -> "ECOMMERCE_PURCHASE"
                PurchaseConsole -> "ECOMMERCE_PURCHASE"
                SecurityIssueOnStart -> "SECURITY_ISSUE"
                Youtube -> "youtube"
            }
        }

        fun log(additionalInfo: String? = null) {

            with(FirebaseAnalytics.getInstance(CollectorApplication.appContext())) {
                val bundle = Bundle()
                // toString on an enum constant returns its declared name. For example,
                // PurchaseConsole logs "PurchaseConsole" as both the item id and the item name,
                // which keeps the shared purchase events distinguishable.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, this@Event.toString())
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this@Event.toString())
                // The CONTENT parameter is added only when extra info is supplied, so the default
                // call sends just the two item parameters.
                if (additionalInfo != null) {
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, additionalInfo)
                }

                this.logEvent(eventType(), bundle)
            }
        }
    }
}
