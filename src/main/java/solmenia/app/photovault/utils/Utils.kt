/*
 * Converts dp to pixels by screen density: 10dp at density 2 gives 20px.
 */
package solmenia.app.photovault.utils

import android.content.Context

object Utils {
    fun convertDpToPixel(dp: Float, context: Context) = dp * context.resources.displayMetrics.density
}
