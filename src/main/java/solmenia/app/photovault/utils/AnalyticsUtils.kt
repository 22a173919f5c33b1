/*
 * Logs each event name at debug level under the tag that the tests search for.
 */
package solmenia.app.photovault.utils

import android.util.Log

/**
 * No analytics service here: events go to the Android log.
 */
object AnalyticsUtils {
    fun logEvent(name: String) {
        Log.d("AnalyticsUtils", name)
    }
}
