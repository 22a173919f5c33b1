/*
 * One process-wide mutable object holds these settings; changes made through
 * ConfigAppRepository.updateConfig also reach its observers.
 */
package solmenia.app.photovault.helper

/**
 * The app's remote settings, with defaults until ConfigAppRepository hands on new ones.
 */
class ConfigAppManager {
    var trialSubscriptionId = "sub.yearly.trial2"
    var secondsShowCloseButtonIAP = 0L
    var isDisableSubscribe = false

    companion object {
        private val instance = ConfigAppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
