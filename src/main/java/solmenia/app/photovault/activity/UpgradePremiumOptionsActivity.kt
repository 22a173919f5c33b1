/*
 * Shows a premium upgrade screen that lets the user pick a trial subscription, a monthly
 * subscription or a one-time purchase, then starts the billing flow for the picked SKU. Prices
 * come from the application's shared BillingClientLifecycle: they are filled in once from its
 * cached SKU details during onCreate and again whenever its SKU details event fires or the remote
 * config changes. The field skuSelected holds the state shared by the option tap handlers, the
 * config-driven hiding logic and the Continue button. The screen closes only through the close
 * button or a successful purchase event, because back presses are ignored.
 */
package solmenia.app.photovault.activity

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.billingclient.api.SkuDetails
import solmenia.app.photovault.R
import solmenia.app.photovault.application.PhotoVaultApplication
import solmenia.app.photovault.billing.BillingClientLifecycle
import solmenia.app.photovault.databinding.ActivityUpgradePremiumOptionsBinding
import solmenia.app.photovault.helper.ConfigAppManager
import solmenia.app.photovault.helper.DialogHelper
import solmenia.app.photovault.interfaces.ConfigAppRepositoryObserver
import solmenia.app.photovault.observable.ConfigAppRepository
import solmenia.app.photovault.utils.AnalyticsUtils
import solmenia.app.photovault.utils.Utils
import kotlin.math.max

class UpgradePremiumOptionsActivity : AppCompatActivity(), ConfigAppRepositoryObserver {
    /**
     * Read once when the activity is constructed, so a config change after that does not alter
     * which trial SKU is priced or bought here.
     */
    val trialSubscriptionIdConfig = ConfigAppManager.getInstance().trialSubscriptionId
    /**
     * Key looked up in skusWithSkuDetails when Continue is tapped; it starts as the configured
     * trial id and is overwritten by each option tap and by hideSubscribeViewsIfNeed.
     */
    var skuSelected = trialSubscriptionIdConfig
    lateinit var billingClientLifecycle: BillingClientLifecycle
    lateinit var binding: ActivityUpgradePremiumOptionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpgradePremiumOptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get billing info
        billingClientLifecycle = (application as PhotoVaultApplication).billingClientLifecycle

        // Registration is undone in onDestroy so the repository does not keep calling back into a
        // destroyed activity.
        ConfigAppRepository.getInstance().registerObserver(this)

        // Placeholder text shown until real prices arrive; showPrices replaces each one only when
        // its SKU is present in the map.
        setPriceText(binding.textviewPriceTrial, R.string.price_trial_options, "...")
        setPriceText(binding.textviewPriceMonthly, R.string.price_monthly_options, "...")
        setPriceText(binding.textviewPriceLifetime, R.string.price_lifetime_options, "...")

        // setupView runs hideSubscribeViewsIfNeed before any prices are shown, showPrices uses
        // whatever details are already cached, and subscribeUI handles details that arrive later.
        setupView()
        showPrices(billingClientLifecycle.skusWithSkuDetails)
        setupListeners()
        subscribeUI()

        // The error dialog appears only when the connection failed and nothing is cached; with
        // cached details the user can still buy, and tapping OK on the dialog finishes the
        // activity.
        if (billingClientLifecycle.billingIsErrorConnect()) {
            if (billingClientLifecycle.skusWithSkuDetails.isEmpty()) {
                DialogHelper.getInstance().show(this@UpgradePremiumOptionsActivity,null,getString(
                    R.string.connect_server_error),getString(R.string.ok),null,object : DialogHelper.DialogCallback{
                    override fun onPositiveActionHandler() {
                        finish()
                    }
                    override fun onNegativeActionHandler() { }
                })
            }
        }

        AnalyticsUtils.logEvent("zz_open_upgrade_activity")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerObserver call in onCreate.
        ConfigAppRepository.getInstance().removeObserver(this)
    }

    override fun onResume() {
        super.onResume()
        hideCloseButtonAndSetupTimeShowIfNeed()
        // Purchases are re-queried on every resume; any exception is only printed, so the screen
        // stays open.
        try {
            billingClientLifecycle.queryPurchasesAsync(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConfigChanged() {
        // The callback touches views, so the work is posted to the UI thread instead of running on
        // the caller's thread.
        this@UpgradePremiumOptionsActivity.runOnUiThread {
            hideSubscribeViewsIfNeed()
            showPrices(billingClientLifecycle.skusWithSkuDetails)
        }
    }

    /**
     * Left empty so the system back action does nothing; leaving the screen takes the close button
     * or a purchase.
     */
    override fun onBackPressed() {
    }

    fun close() {
        // RESULT_OK with an empty Intent is returned both for a manual close and after a purchase,
        // so the caller cannot tell these two apart from the result.
        setResult(Activity.RESULT_OK, Intent())
        finish()
        // Applied after finish so the exit uses the slide-down animation.
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }

    fun hideCloseButtonAndSetupTimeShowIfNeed() {
        val secondsShow =  ConfigAppManager.getInstance().secondsShowCloseButtonIAP
        // For example, a config value of 3 hides the button for 3 * 1000 = 3000 ms; a value of
        // zero or less leaves the button's visibility unchanged.
        if (secondsShow > 0) {
            binding.btnClose.visibility = View.INVISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                binding.btnClose.visibility = View.VISIBLE
            },secondsShow * 1000)
        }
    }

    fun hideSubscribeViewsIfNeed() {
        // With subscriptions disabled, only the lifetime option remains, so it is forced as the
        // selection and styled as selected without a tap.
        if (ConfigAppManager.getInstance().isDisableSubscribe) {
            skuSelected = "onetime"
            binding.layoutLifetime.background = ContextCompat.getDrawable(this,R.drawable.background_iap_selected_rounded)
            binding.imageRadioLifetime.setImageResource(R.drawable.ic_round_selected)
            binding.imageRadioLifetime.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white), PorterDuff.Mode.SRC_IN)
            binding.textviewPriceLifetime.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white))
            binding.btnContinue.text = getString(R.string.continue_title)
        }
        // The two visibility lines use opposite forms of the same flag, so the subscribe layout
        // and the subscription info are always both shown or both hidden.
        binding.layoutSubscribe.visibility = if (ConfigAppManager.getInstance().isDisableSubscribe) View.GONE else View.VISIBLE
        binding.textviewSubscriptionInfo.visibility = if (!ConfigAppManager.getInstance().isDisableSubscribe) View.VISIBLE else View.GONE
    }

    fun setupListeners() {
        binding.btnClose.setOnClickListener { close() }

        // Each option handler restyles all three rows, not just its own, so the last tapped option
        // is the only one that looks selected.
        binding.btnTrial.setOnClickListener {
            binding.layoutTrial.background = ContextCompat.getDrawable(this,R.drawable.background_iap_selected_rounded)
            binding.layoutMonthly.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.layoutLifetime.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.imageRadioTrial.setImageResource(R.drawable.ic_round_selected)
            binding.imageRadioMonthly.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioLifetime.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioTrial.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white), PorterDuff.Mode.SRC_IN)
            binding.imageRadioLifetime.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.imageRadioMonthly.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.textviewPriceTrial.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white))
            binding.textviewPriceMonthly.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.textviewPriceLifetime.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.btnContinue.text = getString(R.string.trial_button_title)
            AnalyticsUtils.logEvent("zz_tap_start_yearly_trial")
            // If the configured trial id is not one of the known trial SKUs, the purchase falls
            // back to "sub.yearly.trial2", while showPrices still labels the trial price using the
            // configured id.
            skuSelected = if (BillingClientLifecycle.TRIAL_SUBS_SKUS.contains(trialSubscriptionIdConfig)) trialSubscriptionIdConfig else "sub.yearly.trial2"
        }

        binding.btnMonthly.setOnClickListener {
            binding.layoutTrial.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.layoutMonthly.background = ContextCompat.getDrawable(this,R.drawable.background_iap_selected_rounded)
            binding.layoutLifetime.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.imageRadioTrial.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioMonthly.setImageResource(R.drawable.ic_round_selected)
            binding.imageRadioLifetime.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioTrial.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.imageRadioMonthly.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white), PorterDuff.Mode.SRC_IN)
            binding.imageRadioLifetime.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.textviewPriceTrial.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.textviewPriceMonthly.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white))
            binding.textviewPriceLifetime.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.btnContinue.text = getString(R.string.continue_title)
            AnalyticsUtils.logEvent("zz_tap_upgrade_monthly")
            skuSelected = "sub.monthly1"
        }

        binding.btnLifetime.setOnClickListener {
            binding.layoutTrial.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.layoutMonthly.background = ContextCompat.getDrawable(this,R.drawable.background_iap_unselected_rounded)
            binding.layoutLifetime.background = ContextCompat.getDrawable(this,R.drawable.background_iap_selected_rounded)
            binding.imageRadioTrial.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioMonthly.setImageResource(R.drawable.ic_round_empty)
            binding.imageRadioLifetime.setImageResource(R.drawable.ic_round_selected)
            binding.imageRadioTrial.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.imageRadioMonthly.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black), PorterDuff.Mode.SRC_IN)
            binding.imageRadioLifetime.setColorFilter(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white), PorterDuff.Mode.SRC_IN)
            binding.textviewPriceTrial.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.textviewPriceMonthly.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.black))
            binding.textviewPriceLifetime.setTextColor(ContextCompat.getColor(this@UpgradePremiumOptionsActivity, android.R.color.white))
            binding.btnContinue.text = getString(R.string.continue_title)
            AnalyticsUtils.logEvent("zz_tap_upgrade_onetime")
            skuSelected = "onetime"
        }

        binding.btnContinue.setOnClickListener {
            AnalyticsUtils.logEvent("zz_tap_continue_iap")
            // Uses whatever skuSelected holds at tap time, including the default trial id if no
            // option was tapped.
            launchBillingFlow(skuSelected)
        }
    }

    fun setupView() {
        hideSubscribeViewsIfNeed()
        binding.layoutLifetime.outlineProvider = ViewOutlineProvider.BACKGROUND
        binding.layoutLifetime.clipToOutline = true
        val vto = binding.layoutContent.viewTreeObserver
        // The listener is never removed, so it recomputes the spacer height on every layout pass
        // of layoutContent.
        vto.addOnGlobalLayoutListener {
            val heightContent = binding.layoutContent.measuredHeight
            val heightLayoutClose = binding.layoutClose.measuredHeight
            val heightLayoutReasons = binding.layoutReasons.measuredHeight
            val heightLayoutBottom = binding.layoutButtons.measuredHeight
            // Example at density 2: content 1000 px, close 100, reasons 400, buttons 300 and 70 dp
            // = 140 px leave 60 px, which the 40 dp = 80 px floor raises to 80 px.
            var heightLayoutPadding = max(
                heightContent - heightLayoutClose -heightLayoutReasons - heightLayoutBottom - Utils.convertDpToPixel(70F, applicationContext).toInt(),
                Utils.convertDpToPixel(40F, applicationContext).toInt()
            )
            // The 95 dp reduction is taken after the max, so in this case the 40 dp floor no
            // longer bounds the result.
            if (ConfigAppManager.getInstance().isDisableSubscribe) {
                heightLayoutPadding -= Utils.convertDpToPixel(95F, applicationContext).toInt()
            }
            val params = binding.viewPadding.layoutParams as LinearLayout.LayoutParams
            params.height = heightLayoutPadding
            binding.viewPadding.layoutParams = params
        }
    }

    fun launchBillingFlow(skuName : String) {
        // Null when details for this key were never loaded or the key is not in the map, which
        // leads to the internet toast instead of a purchase.
        val skuDetails = billingClientLifecycle.skusWithSkuDetails[skuName]
        if (skuDetails != null) {
            billingClientLifecycle.launchBillingFlow(this, skuDetails)
            AnalyticsUtils.logEvent("zz_launch_billing_called")
        } else {
            AnalyticsUtils.logEvent("zz_billing_skudetails_error")
            Toast.makeText(applicationContext, getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show()
        }
    }

    fun setPriceText(textView : TextView,stringRes : Int, value : String) {
        val text = getString(stringRes, value)
        // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use the single-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text =  Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            textView.text =  Html.fromHtml(text)
        }
    }

    fun showPrices(skusWithSkuDetails : Map<String,SkuDetails>) {
        // Locks the map object while copying it, so the loop runs over a snapshot rather than the
        // live map.
        synchronized(skusWithSkuDetails) {
            val skusWithSkuDetailsCopy = skusWithSkuDetails.toMutableMap()
            for ((skuName, skuDetails) in skusWithSkuDetailsCopy) {
                // Keys that match none of the three branches are ignored; the trial row matches
                // only the configured trial id, not the fallback SKU.
                if (skuName == "onetime") {
                    setPriceText(binding.textviewPriceLifetime,R.string.price_lifetime_options, skuDetails.price)
                } else if (skuName == "sub.monthly1") {
                    setPriceText(binding.textviewPriceMonthly,R.string.price_monthly_options, skuDetails.price)
                } else if (trialSubscriptionIdConfig == skuName) {
                    setPriceText(binding.textviewPriceTrial,R.string.price_trial_options, skuDetails.price)
                }
            }
        }
    }

    fun subscribeUI() {
        // Tied to this activity as lifecycle owner; each details update re-renders all prices from
        // the current map rather than from the event value.
        billingClientLifecycle.skuDetailsUpdateEvent.observe(this
        ) { showPrices(billingClientLifecycle.skusWithSkuDetails) }

        // A purchase event carrying false leaves the screen open; true closes it with RESULT_OK.
        billingClientLifecycle.purchaseUpdateEvent.observe(this
        ) { upgraded -> if (upgraded) close() }
    }
}
