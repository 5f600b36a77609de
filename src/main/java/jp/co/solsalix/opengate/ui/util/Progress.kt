/*
 * Shows and dismisses one app-wide spinner dialog held in a file-level variable, and switches the
 * action bar's indeterminate progress on or off for AppCompat activities.
 */
package jp.co.solsalix.opengate.ui.util

import android.app.ProgressDialog
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.norsatix.exgate.R

/**
 * Shared by every Context, so while a dialog exists any later showProgressDialog call does nothing
 * until closeProgressDialog clears this.
 */
private var progressDialog: ProgressDialog? = null

fun Context.showProgressDialog() {
    if (progressDialog == null) {
        progressDialog = ProgressDialog(this)
        progressDialog?.let {
            it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            it.setMessage(getString(R.string.msgInProgress))
            // The back key and outside touches cannot dismiss it, so only closeProgressDialog
            // removes it.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }

        progressDialog?.show()
    }
}

fun Context.closeProgressDialog() {
    progressDialog?.dismiss()
    progressDialog = null
}


fun Context.showProgressIcon() {
    // Any other kind of Context shows no indicator, and the call has no effect.
    if (this is AppCompatActivity) {
        this.setSupportProgressBarIndeterminateVisibility(true)
    }
}

fun Context.hideProgressIcon() {
    if (this is AppCompatActivity) {
        this.setSupportProgressBarIndeterminateVisibility(false)
    }
}
