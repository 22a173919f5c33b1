/*
 * Drives UpgradePremiumOptionsActivity under Robolectric, with billing answered by
 * PlayBillingStandIn on the main looper. Each test sets up the store, opens the screen and
 * advances frames before it checks views, results and posted billing events. Shared settings in
 * ConfigAppManager are reset after each test. Every billing flow is recorded in flows and ends
 * unpaid unless a test replaces pay.
 */
package solmenia.app.photovault.activity

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import solmenia.app.photovault.R
import solmenia.app.photovault.application.PhotoVaultApplication
import solmenia.app.photovault.helper.ConfigAppManager
import solmenia.app.photovault.observable.ConfigAppRepository
import stubs.PlayBillingStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpgradePremiumOptionsActivityTest {
    /**
     * Read through a getter because each test's application builds a new client, which replaces
     * PlayBillingStandIn.current.
     */
    private val store get() = PlayBillingStandIn.current
    private val billing get() = (RuntimeEnvironment.getApplication() as PhotoVaultApplication).billingClientLifecycle
    private val config = ConfigAppManager.getInstance()
    private val flows = mutableListOf<String>()

    @Before
    fun setUp() {
        // Frames every 15 ms, as on a device, not back to back.
        ShadowChoreographer.setPaused(true)
        // Returning null makes each flow end with USER_CANCELED and no purchases, so only the
        // launched sku is observed.
        store.pay = { flows += it; null }
    }

    /**
     * The singleton outlives the test, so its fields go back to ConfigAppManager's defaults.
     */
    @After
    fun resetConfig() {
        config.trialSubscriptionId = "sub.yearly.trial2"
        config.secondsShowCloseButtonIAP = 0
        config.isDisableSubscribe = false
    }

    // The padding listener asks for a layout on every pass, so each frame lets one round of posted work through.
    private fun idle(millis: Int = 320) = repeat(millis / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * setup() runs the lifecycle through resume, but billing answers are only posted, so prices
     * stay placeholders until idle runs.
     */
    private fun start() = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).setup().get()

    private fun open() = start().also { idle() }

    private fun prices(activity: UpgradePremiumOptionsActivity) = with(activity.binding) {
        listOf(textviewPriceTrial, textviewPriceMonthly, textviewPriceLifetime).joinToString(" | ") { it.text }
    }

    /**
     * Purchase reads its sku from productId; the token is fixed and the signature is empty.
     */
    private fun purchase(json: String) = Purchase("{\"purchaseToken\":\"t\",$json}", "")

    @Test
    fun opensWithTheStorePrices() {
        val activity = start()
        assertEquals("Yearly, free trial first: ... a year | Monthly: ... a month | Lifetime: ... once", prices(activity))
        idle()
        assertEquals("Yearly, free trial first: \$29.99 a year | Monthly: \$4.99 a month | Lifetime: \$49.99 once", prices(activity))
        assertTrue(ShadowLog.getLogsForTag("AnalyticsUtils").any { it.msg == "zz_open_upgrade_activity" })
    }

    @Test
    fun unreachableStoreShowsAnErrorWhoseOkFinishes() {
        // Set before idling, so the setup answer that is already posted reads false and reports
        // SERVICE_UNAVAILABLE before the screen opens.
        store.reachable = false
        idle()
        val activity = open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.connect_server_error), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lostConnectionWithCachedDetailsShowsNoError() {
        open()
        // Only errorConnect changes; the details cached by the first open remain.
        billing.onBillingServiceDisconnected()
        open()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickingAnOptionSelectsItsRowAndSku() {
        val activity = open()
        with(activity.binding) {
            val labels = listOf(textviewPriceTrial, textviewPriceMonthly, textviewPriceLifetime)
            val rows = listOf(btnTrial, btnMonthly, btnLifetime)
            // Clicks go lifetime, then monthly, then trial; i indexes the matching row and label.
            for ((i, sku) in listOf("sub.yearly.trial2", "sub.monthly1", "onetime").withIndex().reversed()) {
                rows[i].performClick()
                assertEquals(sku, activity.skuSelected)
                assertEquals(if (i == 0) "Start free trial" else "Continue", btnContinue.text)
                assertEquals(labels.map { if (it == labels[i]) Color.WHITE else Color.BLACK }, labels.map { it.currentTextColor })
            }
        }
    }

    @Test
    fun trialOutsideTrialSkusFallsBackAndItsLabelIgnoresOtherSkus() {
        // With an id outside TRIAL_SUBS_SKUS, picking the trial row falls back to
        // sub.yearly.trial2, and its label keeps the placeholder instead of another sku's price.
        config.trialSubscriptionId = "sub.yearly.other"
        val activity = open()
        assertTrue(prices(activity).startsWith("Yearly, free trial first: ... a year | Monthly: \$4.99"))
        activity.binding.btnTrial.performClick()
        assertEquals("sub.yearly.trial2", activity.skuSelected)
    }

    @Test
    fun continueLaunchesAFlowForThePickedSkuOrToastsWithoutDetails() {
        // Removed before the store answers, so the lifetime sku gets no details and Continue shows
        // a toast instead of starting a flow.
        store.catalog.remove("onetime")
        val activity = open()
        activity.binding.btnMonthly.performClick()
        activity.binding.btnContinue.performClick()
        activity.binding.btnLifetime.performClick()
        activity.binding.btnContinue.performClick()
        idle()
        assertEquals(listOf("sub.monthly1"), flows)
        assertEquals(activity.getString(R.string.please_check_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aPurchaseClosesTheScreenWithOk() {
        // The purchase has no purchaseState, which Purchase reads as purchased, and every flow sku
        // is premium, so the default selection is enough.
        store.pay = { purchase("\"productId\":\"$it\"") }
        val activity = open()
        activity.binding.btnContinue.performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyAPurchasedPremiumSkuUpgrades() {
        // "other" is not premium, and a purchaseState of 4 reads as pending, so nothing is posted
        // and the value stays null.
        billing.onPurchasesUpdated(BillingResult(), mutableListOf(purchase("\"productId\":\"other\""), purchase("\"productId\":\"onetime\",\"purchaseState\":4")))
        idle()
        assertNull(billing.purchaseUpdateEvent.value)
        // PlayBillingStandIn returns no purchases, so reportNotPurchased turns the empty result
        // into false.
        billing.queryPurchasesAsync(true)
        idle()
        assertEquals(false, billing.purchaseUpdateEvent.value)
    }

    @Test
    fun closeFinishesWithOkAndSlidesDownWhileBackDoesNothing() {
        val activity = open()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.binding.btnClose.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(R.anim.slide_down, shadowOf(activity).pendingTransitionExitAnimationResourceId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeButtonShowsOnlyAfterTheConfiguredSeconds() {
        config.secondsShowCloseButtonIAP = 2
        val close = open().binding.btnClose
        // open() has already idled 320 ms, so the close button is hidden at 1808 ms and shown at
        // 2208 ms.
        idle(1500)
        assertEquals(View.INVISIBLE, close.visibility)
        idle(400)
        assertEquals(View.VISIBLE, close.visibility)
    }

    @Test
    fun disablingSubscriptionsHidesThemForcesLifetimeAndShowsPricesAgain() {
        val activity = open()
        with(activity.binding) {
            val space = { layoutContent.height - layoutClose.height - layoutReasons.height - layoutButtons.height - 70 }
            // The default 470dp screen leaves 37dp, below the 40dp floor.
            assertEquals(listOf(37, 40), listOf(space(), viewPadding.layoutParams.height))
            // Cleared so that the check below proves the config change refilled the label.
            textviewPriceLifetime.text = ""
            // Observers run at once inside updateConfig; idle lets the layout passes that follow
            // finish.
            ConfigAppRepository.getInstance().updateConfig { isDisableSubscribe = true }
            idle()
            assertEquals(listOf(View.GONE, View.GONE), listOf(layoutSubscribe.visibility, textviewSubscriptionInfo.visibility))
            assertEquals("onetime", activity.skuSelected)
            assertEquals("Lifetime: \$49.99 once", textviewPriceLifetime.text.toString())
            assertEquals(space() - 95, viewPadding.layoutParams.height)
        }
    }
}
