/*
 * Builds the WebSocket proxy script once at construction from an asset, with the proxy URL and
 * token filled in.
 */
package jp.co.solsalix.opengate.ui.webview.js

import com.norsatix.exgate.lib.api.utils.ResourceUtils
import jp.co.solsalix.opengate.api.OpenGateAPI

class WSProxy(api :OpenGateAPI, proxyForwardURL: String, proxyAuthToken:String) {

    val value:String

    init {
        // Each placeholder is replaced everywhere; the URL goes in first, so a token placeholder
        // inside the URL would be filled too.
        this.value = getTemplate(api)
            .replace("\${exgateProxyURL}", proxyForwardURL)
            .replace("\${exgateProxyAuthToken}", proxyAuthToken)
    }


    /**
     * WebSocketのプロキシ用JavaScriptを取得
     *
     * @return String WebSocketのプロキシ用JavaScript
     */
    private fun getTemplate(api :OpenGateAPI) : String {
        return ResourceUtils.getAssetAsString(api.currentActivity, "ws-proxy.js")
    }
}
