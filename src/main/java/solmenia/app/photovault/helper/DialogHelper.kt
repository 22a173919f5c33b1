/*
 * Shows a two-button AlertDialog for an activity and forwards each button's click to a
 * DialogCallback, through one shared DialogHelper.
 */
package solmenia.app.photovault.helper

import android.app.Activity
import androidx.appcompat.app.AlertDialog

class DialogHelper {
    interface DialogCallback {
        fun onPositiveActionHandler()
        fun onNegativeActionHandler()
    }

    /**
     * A null title or negative text leaves that part out of the dialog.
     */
    fun show(activity: Activity, title: String?, message: String, positive: String, negative: String?, callback: DialogCallback) {
        // Cancelable keeps its default, so back or an outside touch closes the dialog without
        // calling either handler; a button click calls its handler, then the dialog dismisses.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> callback.onPositiveActionHandler() }
            .setNegativeButton(negative) { _, _ -> callback.onNegativeActionHandler() }
            .show()
    }

    companion object {
        private val instance = DialogHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
