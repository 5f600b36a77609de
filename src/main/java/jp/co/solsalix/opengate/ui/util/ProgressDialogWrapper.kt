/*
 * Holds one spinner dialog per instance with a fixed message. A cancel button and back-key
 * cancelling are wired up only when a cancel callback is given. That callback runs before the
 * dialog closes. show does nothing while a dialog is open, and close resets the state so that a
 * later show builds a fresh dialog.
 */
package jp.co.solsalix.opengate.ui.util

import android.app.ProgressDialog
import android.content.Context

import com.norsatix.exgate.R

class ProgressDialogWrapper(private val context: Context, private val message: String, private val onCancel: (() -> Unit)?) {

    private var progressDialog: ProgressDialog? = null

    /**
     * True exactly when onCancel is non-null.
     */
    private val cancelable: Boolean
        get() = when (onCancel) {
            null -> false
            else -> true
        }


    fun show() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.let {
                it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                it.setMessage(message)
                it.setCancelable(cancelable)
                it.setCanceledOnTouchOutside(false)
                if (cancelable) {
                    // The back key cancels like the button does.
                    it.setOnCancelListener {
                        onCancel?.invoke()
                        // Dismisses and clears the dialog after the callback, so the instance can
                        // be shown again.
                        close()
                    }
                    it.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.bCancel)) { _, _ ->
                        onCancel?.invoke()
                        close()
                    }
                }
            }

            progressDialog?.show()
        }
    }

    fun close() {
        progressDialog?.dismiss()
        // A second close is harmless because dismiss is skipped on null.
        progressDialog = null
    }
}
