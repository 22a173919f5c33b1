/*
 * Stand-in for Google Play's billing service, which can't be had here. ShadowBillingClientBuilder,
 * named in robolectric.properties, makes BillingClient.newBuilder(context)...build() return a
 * PlayBillingStandIn: it answers on the main looper, sells from a small catalog, holds no purchase
 * and ends every billing flow unpaid. Members that nobody calls throw.
 */
package stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.*
import com.android.billingclient.api.BillingClient.SkuType
import org.json.JSONObject
import org.robolectric.annotation.*

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    lateinit var builder: BillingClient.Builder
    private lateinit var listener: PurchasesUpdatedListener

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    // The real builder throws unless enablePendingPurchases was called; this build checks nothing
    // and ignores the context.
    @Implementation
    fun build(): BillingClient = PlayBillingStandIn(listener)
}

class PlayBillingStandIn(private val purchasesListener: PurchasesUpdatedListener) : BillingClient() {
    /** Sku id to its type and price; a run or a test may change it before the store answers. */
    val catalog = mutableMapOf(
        "sub.yearly.trial2" to (SkuType.SUBS to "\$29.99"),
        "sub.monthly1" to (SkuType.SUBS to "\$4.99"),
        "onetime" to (SkuType.INAPP to "\$49.99"))
    var reachable = true
    /** Unset, a billing flow ends unpaid; only a test sets it, to hand back a purchase of the flow's sku. */
    var pay: ((String) -> Purchase?)? = null

    init {
        current = this
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun later(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }

    override fun startConnection(listener: BillingClientStateListener) = later {
        listener.onBillingSetupFinished(result(if (reachable) OK else SERVICE_UNAVAILABLE))
    }

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = later {
        val skus = params.skusList.filter { catalog[it]?.first == params.skuType }
        listener.onSkuDetailsResponse(result(OK), skus.map {
            SkuDetails(JSONObject(mapOf("productId" to it, "type" to params.skuType, "price" to catalog[it]!!.second)).toString())
        })
    }

    /**
     * Always answers OK with no purchases, where the real service returns the account's owned
     * items of that type.
     */
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) = later {
        listener.onQueryPurchasesResponse(result(OK), emptyList())
    }

    /**
     * No purchase screen opens here and OK returns at once, unlike the real flow, which first
     * shows Play's purchase dialog.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // zzj() is how billing 4.0.0 hands out the flow's SkuDetails.
        val purchase = pay?.invoke(params.zzj()[0].sku)
        later { purchasesListener.onPurchasesUpdated(result(if (purchase == null) USER_CANCELED else OK), purchase?.let { mutableListOf(it) }) }
        return result(OK)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = later {
        listener.onAcknowledgePurchaseResponse(result(OK))
    }

    override fun getConnectionState(): Int = TODO()
    override fun isFeatureSupported(feature: String): BillingResult = TODO()
    override fun queryPurchases(skuType: String): Purchase.PurchasesResult = TODO()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = TODO()
    override fun endConnection() = TODO()
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) = TODO()
    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) = TODO()
    override fun isReady(): Boolean = TODO()

    companion object {
        /** The stand-in that the app's client was built as, for a run or a test to set up. */
        lateinit var current: PlayBillingStandIn
    }
}
