/*
 * Keeps one Play Billing connection. A good setup queries the subscription and in-app skus, caches
 * their details and posts skuDetailsUpdateEvent. Flows started by launchBillingFlow answer in
 * onPurchasesUpdated, and queryPurchasesAsync rechecks what the user already owns. Both paths feed
 * handlePurchases, which acknowledges premium purchases and posts to purchaseUpdateEvent.
 * errorConnect reflects the latest setup or disconnect.
 */
package solmenia.app.photovault.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The app's one connection to the store: caches the premium skus' details and reports their purchase.
 */
class BillingClientLifecycle(app: Application) : PurchasesUpdatedListener, BillingClientStateListener {
    /** Sku id to its details; writers and readers lock on this map. */
    val skusWithSkuDetails = mutableMapOf<String, SkuDetails>()
    /**
     * Posts true after every details answer, even an empty one, so observers get two events for
     * each successful setup.
     */
    val skuDetailsUpdateEvent = MutableLiveData<Boolean>()
    /** True once a premium sku is purchased. */
    val purchaseUpdateEvent = MutableLiveData<Boolean>()
    private var errorConnect = false
    /**
     * Properties initialise in order, so the client exists before init runs; the library's builder
     * requires enablePendingPurchases.
     */
    private val billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(this)
    }

    fun billingIsErrorConnect() = errorConnect

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any code but OK, such as SERVICE_UNAVAILABLE, marks the connection as failed and skips
        // both detail queries.
        errorConnect = billingResult.responseCode != BillingClient.BillingResponseCode.OK
        if (!errorConnect) {
            querySkuDetails(SkuType.SUBS, SUBS_SKUS)
            querySkuDetails(SkuType.INAPP, INAPP_SKUS)
        }
    }

    /**
     * Only the flag changes here; details already cached in skusWithSkuDetails stay.
     */
    override fun onBillingServiceDisconnected() {
        errorConnect = true
    }

    private fun querySkuDetails(type: String, skus: List<String>) {
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
        // The response code is not read: a null list adds nothing, yet true is still posted.
        billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
            synchronized(skusWithSkuDetails) {
                skuDetailsList?.forEach { skusWithSkuDetails[it.sku] = it }
            }
            skuDetailsUpdateEvent.postValue(true)
        }
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails): BillingResult =
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())

    /**
     * Asks for the user's subscriptions and in-app purchases; with [reportNotPurchased], a query
     * that finds no premium sku posts false.
     */
    fun queryPurchasesAsync(reportNotPurchased: Boolean) {
        // Each type is answered separately, so with reportNotPurchased one answer can post false
        // and the other true.
        for (type in listOf(SkuType.SUBS, SkuType.INAPP)) {
            billingClient.queryPurchasesAsync(type) { _, purchases -> handlePurchases(purchases, reportNotPurchased) }
        }
    }

    /**
     * A cancelled flow gives null purchases, which become an empty list and, with
     * reportNotPurchased false, post nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        handlePurchases(purchases.orEmpty(), false)
    }

    private fun handlePurchases(purchases: List<Purchase>, reportNotPurchased: Boolean) {
        val premium = purchases.filter { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.any { it in PREMIUM_SKUS }
        }
        // Play refunds purchases left unacknowledged for three days; the acknowledgement's own
        // result is discarded.
        for (purchase in premium.filter { !it.isAcknowledged }) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { }
        }
        // For example, no premium purchase with reportNotPurchased true posts false, and one
        // premium purchase posts true either way.
        if (premium.isNotEmpty() || reportNotPurchased) {
            purchaseUpdateEvent.postValue(premium.isNotEmpty())
        }
    }

    companion object {
        val TRIAL_SUBS_SKUS = listOf("sub.yearly.trial2")
        private val SUBS_SKUS = TRIAL_SUBS_SKUS + "sub.monthly1"
        private val INAPP_SKUS = listOf("onetime")
        private val PREMIUM_SKUS = SUBS_SKUS + INAPP_SKUS
    }
}
