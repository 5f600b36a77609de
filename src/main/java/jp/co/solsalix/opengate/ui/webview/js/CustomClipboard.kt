/*
 * Reads clipboard-related JavaScript from app assets through the API's current activity, one asset
 * for disabling the clipboard and one for in-app copying.
 */
package jp.co.solsalix.opengate.ui.webview.js

import com.norsatix.exgate.lib.api.utils.ResourceUtils
import jp.co.solsalix.opengate.api.OpenGateAPI

class CustomClipboard {

    companion object {
        fun getDisableScript(api:OpenGateAPI) : String {
            return ResourceUtils.getAssetAsString(api.currentActivity, "disable-clipboard.js")
        }

        fun getAppApprovalScript(api:OpenGateAPI) : String {
            return ResourceUtils.getAssetAsString(api.currentActivity, "enable-in-app-copy.js.js")
        }
    }

}
