/*
 * Keeps a process-wide clipboard string that web views and text fields share. In a web view,
 * custom copy, cut and paste menu items call the page's window.exgate.clipboard functions and move
 * text into or out of clipboardText; page JavaScript can also set that text through setCopiedText.
 * In an EditText, a selection callback rewrites the text around the selection by hand when the
 * API's copy type is APPROVAL_APP_ONLY. It finds the standard menu items by matching their titles
 * against the localized system strings.
 */
package jp.co.solsalix.opengate.ui.util

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText

import com.norsatix.exgate.R
import com.norsatix.exgate.lib.api.keys.CopyTextType
import com.norsatix.log.Log

import jp.co.solsalix.opengate.api.OpenGateAPI
import jp.co.solsalix.opengate.ui.webview.js.CustomClipboard

import org.json.JSONTokener

class Clipboard {
    companion object {
        /**
         * It is written by menu callbacks, by script results and by setCopiedText; Volatile makes
         * each write visible across threads.
         */
        @Volatile
        var clipboardText = ""

        /**
         * Matches each item title against the system copy, cut and paste strings and records the
         * item ids. Items with other titles are ignored, and any item that is not found keeps flag
         * false and id 0.
         */
        fun getEnabledMenu(menu: Menu, api: OpenGateAPI, webView: WebView? = null): EnabledMenuInfo {
            val enabled = Clipboard().EnabledMenuInfo()

            val copy = api.currentActivity.getString(android.R.string.copy)
            val cut = api.currentActivity.getString(android.R.string.cut)
            val paste = api.currentActivity.getString(android.R.string.paste)

            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val title = item.title.toString()
                if (title == copy) {
                    enabled.copy = true
                    enabled.copyItemId = item.itemId
                }
                if (title == cut) {
                    enabled.cut = true
                    enabled.cutItemId = item.itemId
                }
                if (title == paste) {
                    enabled.paste = true
                    enabled.pasteItemId = item.itemId
                }
            }

            // Runs only when a webView is passed, and the script result is discarded.
            webView?.evaluateJavascript(CustomClipboard.getAppApprovalScript(api)) {}
            return enabled
        }

        fun setupCopyMenu(mode: ActionMode, webView: WebView) {
            mode.menu.findItem(R.id.my_copy).setOnMenuItemClickListener {
                try {
                    val script = "window.exgate.clipboard.copy()"
                    webView.evaluateJavascript(script) {
                        // The callback receives the result as a JSON value, so a string arrives
                        // wrapped in quotes and escaped. For example, "\"a\\nb\"" becomes "a",
                        // newline, "b". Anything but a string (null, for one) is left out.
                        if (it.isNotEmpty()) {
                            val text = JSONTokener(it).nextValue()
                            if (text is String)
                                clipboardText = text
                        }
                    }
                } catch (ex: InterruptedException) {
                    Log.i("onMenuItemClick", "sleep InterruptedException:" + ex.message)
                } catch (ex: Exception) {
                    Log.i("onMenuItemClick", "Exception:" + ex.message)
                }
                // This runs whether or not the script call threw. The handler then ends the action
                // mode and returns true to mark the click as consumed.
                Thread.sleep(100)
                mode.finish()
                true
            }
        }

        fun setupCutMenu(mode: ActionMode, webView: WebView) {
            mode.menu.findItem(R.id.my_cut).setOnMenuItemClickListener {
                try {
                    val script = "window.exgate.clipboard.cut()"
                    webView.evaluateJavascript(script) {
                        // The result is parsed the same way as for copy, so only a string result
                        // replaces clipboardText.
                        if (it.isNotEmpty()) {
                            val text = JSONTokener(it).nextValue()
                            if (text is String)
                                clipboardText = text
                        }
                    }
                } catch (ex: InterruptedException) {
                    Log.i("onMenuItemClick", "sleep InterruptedException:" + ex.message)
                } catch (ex: Exception) {
                    Log.i("onMenuItemClick", "Exception:" + ex.message)
                }
                Thread.sleep(100)
                mode.finish()
                true
            }
        }

        fun setupPasteMenu(mode: ActionMode, webView: WebView) {
            mode.menu.findItem(R.id.my_paste).setOnMenuItemClickListener {
                try {
                    // Escape the text so it stays inside the single-quoted JS string literal
                    val script = "window.exgate.clipboard.paste('%s')".format(
                        clipboardText.replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r"),
                    )
                    // For example, clipboardText it's becomes paste('it\'s'). No result callback
                    // is passed because nothing is read back.
                    webView.evaluateJavascript(script, null)
                } catch (ex: InterruptedException) {
                    android.util.Log.i("onMenuItemClick", "sleep InterruptedException:" + ex.message)
                } catch (ex: Exception) {
                    android.util.Log.i("onMenuItemClick", "Exception:" + ex.message)
                }
                Thread.sleep(100)
                mode.finish()
                true
            }
        }

        fun setupDialogActionMenu(input: EditText, api: OpenGateAPI) {
            // enabledMenu holds the ids recorded by the last onCreateActionMode. Until that runs,
            // every flag is false and every id is 0.
            input.customSelectionActionModeCallback = object : ActionMode.Callback {
                var enabledMenu = Clipboard().EnabledMenuInfo()

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    val approvalAppOnly = api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY
                    // Returning false lets the field handle the item with its default behavior.
                    if (!approvalAppOnly) return false

                    when (item.itemId) {
                        enabledMenu.cutItemId -> {
                            val start = input.selectionStart
                            val end = input.selectionEnd
                            // Example: text abcdef with selection 1 to 3 stores bc, the field
                            // becomes adef, and the cursor sits at 1.
                            clipboardText = input.text.subSequence(start, end).toString()
                            input.setText(
                                input.text.subSequence(0, start).toString() + input.text.subSequence(
                                    end,
                                    input.text.length
                                ).toString()
                            )
                            input.setSelection(start, start)
                        }
                        enabledMenu.copyItemId -> {
                            val start = input.selectionStart
                            val end = input.selectionEnd
                            clipboardText = input.text.subSequence(start, end).toString()
                        }
                        enabledMenu.pasteItemId -> {
                            // A paste with nothing stored shows a toast and leaves the field as it
                            // is.
                            if (enabledMenu.paste && clipboardText.isNotEmpty()) {
                                val start = input.selectionStart
                                val end = input.selectionEnd
                                // Example: text abcdef, selection 2 to 4 and clipboardText XY give
                                // abXYef, with the cursor placed at 4.
                                val newText = input.text.subSequence(0, start).toString() +
                                        clipboardText +
                                        input.text.subSequence(end, input.text.length).toString()
                                input.setText(newText)
                                input.setSelection(
                                    start + clipboardText.length,
                                    start + clipboardText.length
                                )
                            } else {
                                api.currentActivity.applicationContext.toast.show("クリップボードの内容がコピーされていません。")
                            }
                        }
                        else -> {
                            api.currentActivity.applicationContext.toast.show("対応していません")
                        }
                    }
                    // Every branch, the fallback included, closes the mode and reports the click
                    // as handled.
                    mode.finish()
                    return true
                }

                override fun onCreateActionMode(
                    mode: ActionMode?,
                    menu: Menu?,
                ): Boolean {
                    val approvalAppOnly = api.copyTextType() == CopyTextType.APPROVAL_APP_ONLY
                    // Returning true still shows the menu. Only the id lookup is skipped when the
                    // copy type differs or the menu is null.
                    if (!approvalAppOnly) return true
                    if (menu == null) return true

                    enabledMenu = getEnabledMenu(menu, api)
                    return true
                }

                // Returns false to report that the menu was not changed.
                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
                override fun onDestroyActionMode(mode: ActionMode) {}
            }
            // Reuses the selection callback for the cursor-only insertion menu, so paste there
            // goes through the same logic.
            input.customInsertionActionModeCallback = input.customSelectionActionModeCallback
        }
    }

    /**
     * Because this is an inner class, each instance needs an owning Clipboard, and callers create
     * a throwaway Clipboard() to provide one. Items that are not found keep flag false and id 0.
     */
    inner class EnabledMenuInfo {
        var copy = false
        var copyItemId = 0
        var cut = false
        var cutItemId = 0
        var paste = false
        var pasteItemId = 0
    }

    /**
     * Callable from page JavaScript through the JavascriptInterface annotation; it replaces the
     * shared text outright.
     */
    @JavascriptInterface
    fun setCopiedText(value: String) {
        clipboardText = value
    }
}
