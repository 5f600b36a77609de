/*
 * Contract for setting or clearing a WebView proxy, with an optional bypass rule and completion
 * callback.
 */
package com.norsatix.exgate.lib.proxy.configurator

interface WebViewProxyConfigurator {

    fun set(proxySetting: ProxySetting, bypassRule:String?, callback: (()->Unit)?)

    // must be valid URL
    fun set(proxyUrlString: String, bypassRule:String?, callback: (()->Unit)?)

    fun clear(callback: (()->Unit)?)

    companion object {
        // A single value per process that the AndroidX configurator overwrites on each set or
        // clear.
        var currentSetting: ProxySetting? = null
    }
}
