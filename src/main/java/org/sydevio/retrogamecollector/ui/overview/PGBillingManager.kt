/*
 * Wraps the Play Billing client so the overview screen can list products, read owned purchases and
 * run a purchase flow, reporting outcomes to a PGBillingManagerDelegate on the main thread.
 * Construction builds and connects a client at once. bind swaps in a delegate and reconnects,
 * while unbind drops the client and clears ready. retrievePurchases refuses to run until the
 * connection callback has set ready, whereas fetchProductsAsync and purchase only need a client to
 * exist. A purchase starts in purchase, comes back through onPurchasesUpdated, which acknowledges
 * it if needed, and ends in verifyPurchase, which checks the signature and maps the response code
 * to a PurchaseResult.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PGBillingManager(val context: Context) : PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener {

    /**
     * Null after unbind and after the service disconnects. Every call site uses ?. so a null
     * client turns those calls into no-ops whose callbacks never fire.
     */
    private var billingClient: BillingClient? = null
    private var delegate: PGBillingManagerDelegate? = null

    /**
     * Set true on the main thread once setup finishes, whatever the result code, and set false
     * only by unbind; retrievePurchases checks it before querying.
     */
    var ready: Boolean = false

    init {
        setupClient()
    }

    /**
     * The delegate is replaced before reconnecting, so the onBillingReady from the new connection
     * reaches the new delegate. The old client is ended and nulled before setupClient builds a
     * fresh one.
     */
    fun bind(delegate: PGBillingManagerDelegate? = null) {
        this.delegate = delegate
        val serviceIntent = Intent(BILLING_INTENT)
        serviceIntent.setPackage(BILLING_PACKAGE)

        billingClient?.endConnection()
        billingClient = null
        setupClient()
    }

    fun unbind() {
        ready = false

        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Builds the client with pending purchases enabled and this object as the purchases listener,
     * then starts the connection.
     */
    private fun setupClient() {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Switching to Dispatchers.Main makes the ready flag and the delegate's
                // onBillingReady run on the main thread, whatever thread delivered the callback.
                CoroutineScope(Dispatchers.Main).launch {
                    this@PGBillingManager.ready = true
                    delegate?.onBillingReady()
                }
            }

            // Later calls do nothing until bind builds a new client; ready keeps its old value.
            override fun onBillingServiceDisconnected() {
                billingClient = null
            }
        })
    }

    // ---- Products

    @Suppress("UNUSED")
    fun fetchProductsAsync(
        productIds: ArrayList<String>, isSubscription: Boolean,
        onReady: (List<ProductInfo>) -> Unit
    ) {
        // Queries details for the given ids as SUBS or INAPP. Whenever the query answers, onReady
        // gets a list on the main thread: empty on a non-OK code or a null details list.
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(productIds).setType(
            if (isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        )
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val results = mutableListOf<ProductInfo>()
                skuDetailsList?.let { list ->
                    list.forEach { details ->
                        results.add(getProduct(details))
                    }
                }
                CoroutineScope(Dispatchers.Main).launch {
                    onReady(results)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    onReady(emptyList())
                }
            }
        }
    }

    /**
     * Calls onError at once if setup has not finished. The history query runs first and its result
     * is ignored; the current-purchases query starts only from its callback, so the two run in
     * order. onError in the non-OK branch runs on the callback thread, not on Main.
     */
    @Suppress("UNUSED")
    fun retrievePurchases(
        productType: ProductType,
        onError: () -> Unit,
        onResult: (List<PurchaseInfo>) -> Unit
    ) {
        if (!ready) {
            onError()
            return
        }
        billingClient?.queryPurchaseHistoryAsync(
            productType.billingType()
        ) { _, _ ->
            billingClient?.queryPurchasesAsync(productType.billingType()) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    CoroutineScope(Dispatchers.Main).launch {
                        onResult(purchases.map { purchase ->
                            getPurchase(purchase)
                        }.toMutableList())
                    }
                } else onError()
            }
        }
    }

    // ---- Purchases

    @Suppress("UNUSED")
    fun purchase(activity: Activity, productId: String, productType: ProductType) {
        // Looks up details for the single id, then launches the billing flow with the caller's
        // activity for each returned entry; the outcome arrives later in onPurchasesUpdated.
        // ITEM_ALREADY_OWNED is reported straight to the delegate as AlreadyOwned, and any other
        // non-OK code produces no callback.
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(productId))
            .setType(productType.billingType())
        billingClient?.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?
            ) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetailsList?.forEach { details ->
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build()
                        billingClient?.launchBillingFlow(activity, billingFlowParams)
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    CoroutineScope(Dispatchers.Main).launch {
                        delegate?.onPurchaseFinished(
                            PurchaseResult.AlreadyOwned,
                            billingResult.responseCode,
                            null
                        )
                    }
                }
            }
        })
    }

    /**
     * Only the first purchase in the list is handled. A PURCHASED one that is not yet acknowledged
     * gets an acknowledge request with its token, answered in onAcknowledgePurchaseResponse. A
     * pending purchase skips acknowledgement but still goes on to verifyPurchase.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val purchase = purchases?.firstOrNull()
        purchase?.let {
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!it.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(it.purchaseToken)
                            .build()
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams, this)
                }
            }
        }

        verifyPurchase(billingResult, purchase)
    }

    /**
     * With OK or ITEM_ALREADY_OWNED, a purchase whose originalJson and signature pass
     * PGBillingSecurityManager.verifyPurchase gives Success with its PurchaseInfo; a failed check
     * or a null purchase gives Other. USER_CANCELED gives Cancel, and any other code gives Other.
     * For example, OK with a null purchases list ends as Other with null info.
     */
    private fun verifyPurchase(billingResult: BillingResult, purchase: Purchase?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
                billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
            ) {
                if (purchase != null) {
                    val signature = purchase.signature
                    val data = purchase.originalJson
                    // Built before the check but handed on only when the check succeeds, so a
                    // pending purchase that passes reports Success with isPurchased false.
                    val purchaseInfo = getPurchase(purchase)
                    if (PGBillingSecurityManager.verifyPurchase(
                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl7u93YqJ+qZxj0DFFE8tgZ99LnrcizmlTNPeybzqSvrDb1u65xkj9N3KB1+JeCb1c+yB3guLOrDUscfvw6DFoMKDdNPxYZXQJaDHGYRurQPjBAUORznrGxwSkoX/sfNhNErNnBfhJYw9eVHFx7IghHD+anpOsUKdCX4L3CZtAQiRvGsbCD/Sn8byunWN5ldtdNLoepow8c5pJcNbaES6530nTSO42qHPyE+sf0i4293cs8IGW3upA4sIyW4yzM7dUhAXnBEBH6CPINkm/Go8+k1GtCpwCZfVgSXB7yGLMN7QZzhLKrzZi2WqVY9h0OCr45DuIGT+q5pqQERpv4T7twIDAQAB",
                            data, signature
                        )
                    ) {
                        delegate?.onPurchaseFinished(
                            PurchaseResult.Success,
                            billingResult.responseCode,
                            purchaseInfo
                        )
                    } else {
                        delegate?.onPurchaseFinished(
                            PurchaseResult.Other,
                            billingResult.responseCode,
                            null
                        )
                    }
                } else {
                    delegate?.onPurchaseFinished(
                        PurchaseResult.Other,
                        billingResult.responseCode,
                        null
                    )
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                delegate?.onPurchaseFinished(PurchaseResult.Cancel, billingResult.responseCode, null)
            } else {
                delegate?.onPurchaseFinished(PurchaseResult.Other, billingResult.responseCode, null)
            }
        }
    }

    /**
     * One entry per SkuDetails, built by getProduct. price is the store's formatted string, while
     * priceAmountMicros is the amount in millionths of the currency unit, so 1990000 means 1.99.
     */
    @Suppress("UNUSED")
    data class ProductInfo(
        val product_id: String,
        val title: String,
        val description: String,
        val price: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val type: ProductType
    )

    private fun getProduct(productData: SkuDetails): ProductInfo {
        val product_id = productData.sku
        val title = productData.title
        val description = productData.description
        val price = productData.price
        val priceAmountMicros = productData.priceAmountMicros
        val priceCurrencyCode = productData.priceCurrencyCode
        /**
         * Any type string other than SUBS, in any letter case, becomes InApp.
         */
        val type = ProductType.from(productData.type)

        return ProductInfo(
            product_id,
            title,
            description,
            price,
            priceAmountMicros,
            priceCurrencyCode,
            type
        )
    }

    enum class ProductType {
        Subscription,
        InApp;

        /**
         * Maps back to the SkuType constants that the query calls take.
         */
        fun billingType(): String {
            return when (this) {
                Subscription -> BillingClient.SkuType.SUBS
                InApp -> BillingClient.SkuType.INAPP
            }
        }

        companion object {
            /**
             * Case-insensitive match on SUBS, with every other value mapping to InApp, so
             * from(billingType()) returns the same constant for both entries.
             */
            fun from(billingType: String): ProductType {
                return if (billingType.equals(BillingClient.SkuType.SUBS, ignoreCase = true)) {
                    Subscription
                } else InApp
            }
        }
    }

    /**
     * productIds holds every sku on the purchase, since one purchase can carry more than one.
     */
    data class PurchaseInfo(
        val orderId: String,
        val productIds: List<String>,
        val purchaseTime: Long,
        val purchaseToken: String,
        val isPurchased: Boolean,
        val packageName: String,
        val developerPayload: String,
        val autoRenewing: Boolean
    )

    internal fun getPurchase(purchaseData: Purchase): PurchaseInfo {
        /**
         * orderId may be null, and the literal unknown is used in its place.
         */
        val orderId = purchaseData.orderId ?: "unknown"
        val productIds = purchaseData.skus
        val purchaseTime = purchaseData.purchaseTime
        val purchaseToken = purchaseData.purchaseToken
        /**
         * True only for PURCHASED; pending and unspecified states give false.
         */
        val isPurchased =
            purchaseData.purchaseState == Purchase.PurchaseState.PURCHASED
        val packageName = purchaseData.packageName
        val developerPayload = purchaseData.developerPayload
        val autoRenewing = purchaseData.isAutoRenewing
        return PurchaseInfo(
            orderId,
            productIds,
            purchaseTime,
            purchaseToken,
            isPurchased,
            packageName,
            developerPayload,
            autoRenewing
        )
    }

    @Suppress("UNUSED")
    private fun consume(purchase: Purchase) {
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    }

    /**
     * AlreadyOwned comes only from purchase, Success and Cancel only from verifyPurchase, and
     * Other from verifyPurchase for a failed check, a missing purchase or an unhandled code.
     */
    enum class PurchaseResult {
        Success,
        AlreadyOwned,
        Cancel,
        Other
    }

    companion object {
        private const val BILLING_INTENT = "com.android.vending.billing.InAppBillingService.BIND"
        private const val BILLING_PACKAGE = "com.android.vending"
    }
}
