/*
 * Picks the AndroidX configurator when WebView proxy override is supported, otherwise
 * LegacyWebViewProxyConfigurator.
 */
package com.norsatix.exgate.lib.proxy.configurator

import android.app.Activity

object WebViewProxyConfiguratorFactory {

    fun create(activity: Activity) : WebViewProxyConfigurator {
        return if (AndroidXWebViewProxyConfigurator.isSupported())
            AndroidXWebViewProxyConfigurator(activity)
        else LegacyWebViewProxyConfigurator(activity)
    }
}
