package com.norsatix.exgate.lib.proxy.configurator

import java.net.URL

data class ProxySetting(val host:String, val port:Int) {

    override fun toString(): String = "ProxySetting(host='$host', port=$port)"

    companion object {
        fun fromURLString(urlString: String): ProxySetting {
            // An invalid string throws MalformedURLException here.
            val url = URL(urlString)

            return ProxySetting(
                host = url.host,
                port = if (url.port > 0) url.port else 80
            )
        }
    }
}
