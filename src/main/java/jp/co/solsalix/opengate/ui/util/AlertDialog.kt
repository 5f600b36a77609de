/*
 * Shows a dialog titled with the app name, the given message and a single OK button, and returns
 * the dialog after showing it.
 */
package jp.co.solsalix.opengate.ui.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.norsatix.log.R

fun Context.alert(msg: String, okButtonListener: DialogInterface.OnClickListener? = null): AlertDialog {
    val builder = AlertDialog.Builder(this).apply {
        setTitle(R.string.app_name)
        setMessage(msg)
        setPositiveButton("OK", okButtonListener)
    }
    return builder.create().also { it.show() }
}
