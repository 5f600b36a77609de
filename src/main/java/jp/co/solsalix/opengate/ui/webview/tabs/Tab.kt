/*
 * Wraps one WebView and its inflated tab control, routing taps on the control to its owning Tabs
 * for activation or removal. Tabs calls activate and deactivate to switch the WebView between
 * visible and invisible and to restyle the control. The colour ids are read at each switch, so a
 * change shows at the next one. destroy clears the progress icon and resets the WebView, while
 * removing the views is left to the caller.
 */
package jp.co.solsalix.opengate.ui.webview.tabs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.norsatix.exgate.R
import jp.co.solsalix.opengate.ui.util.hideProgressIcon
import jp.co.solsalix.opengate.ui.webview.WebViewReset

class Tab(val webView: WebView, internal val control: LinearLayout, private val tabs: Tabs) {

    var deactivateTextColorId = R.color.tab_deactive_text_default
    var activateTextColorId = R.color.tab_active_text_default

    /**
     * Looked up once, while updateTitle finds the same view again by id.
     */
    private val titleView: TextView = control.findViewById(R.id.Web_Tab_title)

    /**
     * A new handler on the main looper is made per call and is used only when destroying.
     */
    private fun getHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    private fun getBackgroundWhenActive(): Drawable {
        // Throws when the drawable cannot be loaded rather than leaving a null background.
        return ResourcesCompat.getDrawable(
            control.context.resources,
            R.drawable.web_tab_shape_active,
            null
        ) ?: throw Exception("Drawable: web_tab_shape_active is not exists?")
    }

    private fun getBackgroundWhenDeactive(): Drawable {
        return ResourcesCompat.getDrawable(
            control.context.resources,
            R.drawable.web_tab_shape,
            null
        ) ?: throw Exception("Drawable: web_tab_shape is not exists?")
    }

    /**
     * Listeners are wired at construction, so every Tab is clickable and closable as soon as it
     * exists.
     */
    init {
        setupControl()
        setupCloseButton()
    }

    private fun setupControl() {
        control.setOnClickListener {
            tabs.activate(this)
        }
    }

    private fun setupCloseButton() {
        control.findViewById<ImageView>(R.id.Web_Tab_close).setOnClickListener {
            // Tabs.remove ignores this when it is the last remaining tab.
            tabs.remove(this)
        }
    }

    fun updateTitle(title: String) {
        control.findViewById<TextView>(R.id.Web_Tab_title).text = title
    }

    fun updateFavicon(icon: Bitmap) {
        control.findViewById<ImageView>(R.id.Web_Tab_favicon).setImageBitmap(icon)
    }

    val tabLayout: LinearLayout
        get() = control

    fun receiveWebViewMessage(message: Message) {
        // Expects the new-window message from the chrome client; handing it this tab's WebView and
        // sending it lets the page load in this tab. Any other obj type throws.
        val transport = message.obj as WebView.WebViewTransport
        transport.webView = webView
        message.sendToTarget()
    }

    fun has(webView: WebView): Boolean {
        // Compares identity, not equality, so only the exact WebView instance matches.
        return this.webView === webView
    }

    fun destroy() {
        val context = webView.context
        context.hideProgressIcon()
        WebViewReset.reset(webView, getHandler())
    }

    internal fun activate() {
        webView.visibility = View.VISIBLE
        control.background = getBackgroundWhenActive()
        titleView.setTextColor(ResourcesCompat.getColor(control.context.resources, activateTextColorId, null))
    }

    internal fun deactivate() {
        webView.visibility = View.INVISIBLE
        control.background = getBackgroundWhenDeactive()
        titleView.setTextColor(ResourcesCompat.getColor(control.context.resources, deactivateTextColorId, null))
    }

    companion object {
        fun create(webView: WebView, activity: Activity, tabs: Tabs): Tab {
            // Inflated without a parent, so the params below are set by hand; a root that is not a
            // LinearLayout throws.
            val control = activity.layoutInflater.inflate(R.layout.web_tab, null) as? LinearLayout
                ?: throw Exception("Layout: web_tab_control is not exits or not LinearLayout.")
            control.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            return Tab(webView, control, tabs)
        }
    }
}
