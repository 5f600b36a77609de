/*
 * Sets or clears the JVM-wide proxy by writing the http and https host and port system properties.
 * It also remembers the last applied setting for reading only.
 */
package com.norsatix.exgate.lib.proxy.configurator

import com.norsatix.exgate.lib.proxy.Const
import com.norsatix.log.Log

object GlobalProxyConfigurator {
    var currentSetting: ProxySetting? = null
        private set

    fun set(proxySetting: ProxySetting) {
        setSystemProperties(proxySetting.host, proxySetting.port)
        Log.d(Const.LOG_TAG, "GlobalProxyConfigurator: Proxy setting set -> $proxySetting")
        currentSetting = proxySetting
    }

    fun clear() {
        // Clearing writes an empty host and port "0" rather than removing the properties.
        setSystemProperties(null, 0)
        Log.d(Const.LOG_TAG, "GlobalProxyConfigurator: Proxy setting cleared")
        currentSetting = null
    }

    private fun setSystemProperties(host: String?, port: Int) {
        System.setProperty("http.proxyHost", host ?: "")
        System.setProperty("http.proxyPort", "$port")
        System.setProperty("https.proxyHost", host ?: "")
        System.setProperty("https.proxyPort", "$port")
    }
}
