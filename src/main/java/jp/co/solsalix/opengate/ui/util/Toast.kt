/*
 * Shows short toasts centred on screen from a string resource or plain text. The toast property
 * builds a new wrapper on every access.
 */
package jp.co.solsalix.opengate.ui.util

import android.content.Context
import android.view.Gravity

import androidx.annotation.StringRes

import com.norsatix.exgate.R

class Toast(private val context: Context) {
    fun show(@StringRes resId: Int) {
        val string = context.getString(resId)
        show(string)
    }

    fun show(msg: String) {
        val toast = android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * The throwable is ignored, so every error shows the same generic message.
     */
    fun showSystemError(@Suppress("UNUSED_PARAMETER") tr: Throwable) {
        show(R.string.msgUnknownError)
    }
}

val Context.toast: Toast
    get() = Toast(this)
