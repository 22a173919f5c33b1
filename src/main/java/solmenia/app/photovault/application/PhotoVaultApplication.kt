/*
 * Creates the app's one BillingClientLifecycle in onCreate and keeps it on the Application, where
 * screens and tests read it; reading it before onCreate throws.
 */
package solmenia.app.photovault.application

import android.app.Application
import solmenia.app.photovault.billing.BillingClientLifecycle

class PhotoVaultApplication : Application() {
    lateinit var billingClientLifecycle: BillingClientLifecycle

    override fun onCreate() {
        super.onCreate()
        // Connects to the store at app start, so prices are ready when the upgrade screen opens.
        billingClientLifecycle = BillingClientLifecycle(this)
    }
}
