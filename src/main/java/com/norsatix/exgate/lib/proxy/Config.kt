package com.norsatix.exgate.lib.proxy

import com.norsatix.exgate.lib.proxy.injection.response.InjectionsToResponseBody
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyConfig
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType

/**
 * Null fields mean the option is unset. injections is created with each Config and cannot be
 * reassigned.
 */
class Config {
    var httpClientTimeoutRead:Int? = null
    var httpClientTimeoutWrite:Int? = null
    var httpClientTimeoutConnect:Int? = null
    var remoteProxyType:RemoteProxyType? = null
    var remoteProxyConfig:RemoteProxyConfig? = null
    var customHeaders:Map<String, String>? = null
    val injections = InjectionsToResponseBody()
}
