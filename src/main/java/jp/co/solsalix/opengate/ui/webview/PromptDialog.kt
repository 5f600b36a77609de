/*
 * Shows a JavaScript prompt as a dialog fragment, with an input field preset to the default value.
 * OK passes the typed text to the JsPromptResult, while the cancel button or cancelling the dialog
 * calls cancel on it. The clipboard action menu is attached only when an api is given.
 */
package jp.co.solsalix.opengate.ui.webview

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.webkit.JsPromptResult
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import jp.co.solsalix.opengate.api.OpenGateAPI
import jp.co.solsalix.opengate.ui.util.Clipboard

class PromptDialog(
    val api: OpenGateAPI?,
    private val message: String,
    private val defaultMessage: String,
    private val result: JsPromptResult?
) : DialogFragment(), DialogInterface.OnCancelListener {

    /**
     * The system recreates a shown dialog through this after a restart; by then no page waits for
     * its answer, so it closes at once.
     */
    constructor() : this(null, "", "", null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing result means the no-argument constructor built this fragment, so there is no
        // prompt to answer.
        if (this.result == null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireActivity())
        // Plain single-line text input.
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setText(this.defaultMessage)
        this.api?.let { Clipboard.setupDialogActionMenu(input, it) }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("")
            .setView(input)
            .setMessage(this.message)
            .setPositiveButton(android.R.string.ok) { _,
                                                      _ ->
                this.result?.confirm(input.text.toString())
            }
            .setNegativeButton(android.R.string.cancel) { _,
                                                          _ ->
                this.result?.cancel()
            }
            .setOnCancelListener {
                // Cancellation is handled in onCancel().
            }

        return builder.create()
    }

    /**
     * DialogFragment routes back presses and touches outside the dialog here. Cancelling the
     * result makes the page's prompt() return null instead of waiting.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        this.result?.cancel()
    }
}
