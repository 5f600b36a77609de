/*
 * Applies or removes a WebView proxy override through the AndroidX ProxyController. Each call
 * first checks that the device supports proxy override. It then hands the change to a shared
 * single-thread executor. Once the change takes effect, the listener records the result in the
 * interface's shared currentSetting and posts the optional callback to the activity's UI thread.
 */
package com.norsatix.exgate.lib.proxy.configurator

import android.app.Activity

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.norsatix.exgate.lib.proxy.Const
import com.norsatix.log.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class AndroidXWebViewProxyConfigurator(private val activity: Activity) : WebViewProxyConfigurator {
    override fun set(proxySetting: ProxySetting, bypassRule: String?, callback: (() -> Unit)?) {
        // Throws UnsupportedOperationException before any builder or controller work if proxy
        // override is unavailable.
        assert()

        // The rule is a bare host:port with no scheme, such as example.org:8080.
        val builder = ProxyConfig.Builder().addProxyRule("${proxySetting.host}:${proxySetting.port}")
        bypassRule?.let {
            builder.addBypassRule(it)
        }
        val config = builder.build()

        // This listener runs on the executor thread, not the main thread.
        ProxyController.getInstance().setProxyOverride(config, executor) {
            Log.d(Const.LOG_TAG, "AndroidXWebViewProxyConfigurator: Proxy setting set -> $proxySetting")
            WebViewProxyConfigurator.currentSetting = proxySetting

            // Hopping to the UI thread lets callers touch views safely from the callback.
            callback?.let {
                activity.runOnUiThread {
                    it()
                }
            }
        }
    }

    private fun assert() {
        if (!isSupported())
            throw UnsupportedOperationException("AndroidXWebViewProxyConfigurator is not supported on the device.")
    }

    override fun set(proxyUrlString: String, bypassRule: String?, callback: (() -> Unit)?) {
        set(ProxySetting.fromURLString(proxyUrlString), bypassRule, callback)
    }

    override fun clear(callback: (() -> Unit)?) {
        assert()

        ProxyController.getInstance().clearProxyOverride(executor) {
            Log.d(Const.LOG_TAG, "AndroidXWebViewProxyConfigurator: Proxy setting cleared")
            WebViewProxyConfigurator.currentSetting = null

            callback?.let {
                activity.runOnUiThread {
                    it()
                }
            }
        }
    }

    companion object {

        internal fun isSupported() = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)

        /**
         * Lives in the companion, so every instance shares this one background thread.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
