/*
 * Keeps an ordered list of tabs whose controls sit in a tab bar and whose WebViews are stacked in
 * one container, with one active tab shown at a time. add inserts a new tab right after the active
 * one and makes it active. remove destroys a tab, detaches its views and hands activation to a
 * neighbour. The tab bar is hidden while only one tab exists. Views are found by id on the
 * activity at each access, so the layout must contain them before construction.
 */
package jp.co.solsalix.opengate.ui.webview.tabs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.res.ResourcesCompat
import com.norsatix.exgate.R

class Tabs(
    private val webViewActivity: Activity,
    initialWebView: WebView,
    private val tabContainerId: Int,
    private val webViewContainerId: Int,
    private val tabScrollViewId: Int,
) {

    private val tabList: MutableList<Tab> = ArrayList()

    /**
     * Setting null throws, and the setter only activates the new tab without deactivating the
     * others.
     */
    var active: Tab? = null
        set(value) {
            field = value
            value!!.activate()
        }

    var activateTextColorId = R.color.tab_active_text_default
        set(value) {
            field = value
            tabList.forEach { it.activateTextColorId = value }
        }

    var deactivateTextColorId = R.color.tab_active_background
        set(value) {
            field = value
            tabList.forEach { it.deactivateTextColorId = value }
        }

    var tabBackGroundColorId = R.color.tab_bar_background_white
        set(value) {
            field = value
            tabScrollView.setBackgroundColor(
                ResourcesCompat.getColor(
                    tabScrollView.context.resources,
                    value,
                    null
                )
            )
        }

    private val tabContainer: ViewGroup
        get() = webViewActivity.findViewById(tabContainerId)

    private val webViewContainer: ViewGroup
        get() = webViewActivity.findViewById(webViewContainerId)

    private val tabScrollView: ViewGroup
        get() = webViewActivity.findViewById(tabScrollViewId)

    init {
        add(initialWebView)
        active = tabList[0]
        setTabVisibility()
    }

    internal fun activate(tab: Tab) {
        for (one in tabList) {
            if (one === tab) {
                one.activate()
                this.active = tab
            } else {
                one.deactivate()
            }
        }
    }

    fun add(webView: WebView): Tab {
        val tab = Tab.create(webView, webViewActivity, this).apply {
            activateTextColorId = this@Tabs.activateTextColorId
            deactivateTextColorId = this@Tabs.deactivateTextColorId
        }

        // Example: with tabs A, B, C and B active, indexOf gives 1, so the new tab goes at 2,
        // between B and C; the control is added at the same index.
        val nextTabIndex = if (tabList.size == 0) 0 else tabList.indexOf(active) + 1
        tabList.add(nextTabIndex, tab)

        webView.tag = tab
        setTabVisibility()

        tabContainer.addView(tab.control, nextTabIndex)
        webViewContainer.addView(tab.webView)
        this.activate(tab)
        return tab
    }

    private fun setTabVisibility() {
        if (this.tabList.size == 1) {
            tabScrollView.visibility = View.GONE
        } else {
            tabScrollView.visibility = View.VISIBLE
        }
    }

    fun get(webView: WebView): Tab {
        for (one in tabList) {
            if (one.has(webView)) {
                return one
            }
        }
        // Throws when no tab holds this exact WebView.
        throw NullPointerException()
    }

    fun remove(tab: Tab) {
        // The last tab is never removed, so one tab always stays active.
        if (tabList.size == 1) {
            return
        }
        tab.destroy()

        val currentIndex = tabList.indexOf(tab)

        tabContainer.removeView(tab.control)
        webViewContainer.removeView(tab.webView)

        if (this.active === tab) {
            // The index is taken before removal: removing the active last tab of A, B, C (index 2)
            // activates B at 1, and removing active A (index 0) activates B at 1.
            val nextIndex = if (currentIndex == tabList.size - 1) currentIndex - 1 else currentIndex + 1
            this.active = tabList[nextIndex]
        }
        tabList.remove(tab)
        setTabVisibility()
    }

    companion object {
        fun create(
            webViewActivity: Activity,
            initialWebView: WebView,
            tabContainerId: Int,
            webViewContainerId: Int,
            tabScrollViewId: Int,
        ): Tabs {
            return Tabs(webViewActivity, initialWebView, tabContainerId, webViewContainerId, tabScrollViewId)
        }
    }
}
