/*
 * Inflates the upgrade screen's layout without a parent and looks up each view once, when the
 * binding is built, so the screen reads its views from these fields.
 */
package solmenia.app.photovault.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import solmenia.app.photovault.R

/**
 * Written by hand in place of the view binding that the Android Gradle plugin generates.
 */
class ActivityUpgradePremiumOptionsBinding private constructor(val root: LinearLayout) {
    /**
     * Properties initialise in declaration order after root is set; each lookup throws
     * NullPointerException during inflate if its id is missing.
     */
    val btnClose: Button = find(R.id.btn_close)
    val btnTrial: View = find(R.id.btn_trial)
    val btnMonthly: View = find(R.id.btn_monthly)
    val btnLifetime: View = find(R.id.btn_lifetime)
    val btnContinue: Button = find(R.id.btn_continue)
    val layoutTrial: View = find(R.id.layout_trial)
    val layoutMonthly: View = find(R.id.layout_monthly)
    val layoutLifetime: View = find(R.id.layout_lifetime)
    val layoutSubscribe: View = find(R.id.layout_subscribe)
    /**
     * The content layout is the inflated root itself, not a child found by id.
     */
    val layoutContent: View = root
    val layoutClose: View = find(R.id.layout_close)
    val layoutReasons: View = find(R.id.layout_reasons)
    val layoutButtons: View = find(R.id.layout_buttons)
    val viewPadding: View = find(R.id.view_padding)
    val imageRadioTrial: ImageView = find(R.id.image_radio_trial)
    val imageRadioMonthly: ImageView = find(R.id.image_radio_monthly)
    val imageRadioLifetime: ImageView = find(R.id.image_radio_lifetime)
    val textviewPriceTrial: TextView = find(R.id.textview_price_trial)
    val textviewPriceMonthly: TextView = find(R.id.textview_price_monthly)
    val textviewPriceLifetime: TextView = find(R.id.textview_price_lifetime)
    val textviewSubscriptionInfo: TextView = find(R.id.textview_subscription_info)

    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!

    companion object {
        /**
         * With a null parent, the root's layout_ attributes are dropped, and a root that is not a
         * LinearLayout fails the cast.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityUpgradePremiumOptionsBinding(
            inflater.inflate(R.layout.activity_upgrade_premium_options, null) as LinearLayout)
    }
}
