/*
 * Reads two JavaScript assets through the API's current activity: one that intercepts selected
 * files and one that sends data to the WebView.
 */
package jp.co.solsalix.opengate.ui.webview.js

import com.norsatix.exgate.lib.api.utils.ResourceUtils
import jp.co.solsalix.opengate.api.OpenGateAPI

class UploadLog {
    companion object {
        fun getInterceptorScript(api: OpenGateAPI): String {
            return ResourceUtils.getAssetAsString(api.currentActivity, "selected-file-interceptor.js")
        }

        fun getSendDataScript(api: OpenGateAPI): String {
            return ResourceUtils.getAssetAsString(api.currentActivity, "send-data-to-web-view.js")
        }
    }
}
