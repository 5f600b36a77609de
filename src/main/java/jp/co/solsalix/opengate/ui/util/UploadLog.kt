/*
 * Exposed to WebView JavaScript, it reports a file upload to the API. It reads name, size and url
 * from JSON, URL-encodes name and url as UTF-8, and sends them with the menu's contents id. The
 * async result and any exception are dropped.
 */
package jp.co.solsalix.opengate.ui.util

import android.webkit.JavascriptInterface

import com.norsatix.exgate.lib.api.async.AsyncCallback
import com.norsatix.exgate.lib.api.dto.MenuDto

import java.net.URLEncoder

import jp.co.solsalix.opengate.api.OpenGateAPI

import org.json.JSONObject

class UploadLog(val api: OpenGateAPI, val dto: MenuDto) {
    @JavascriptInterface
    fun onMetaDataReceivedAsJson(json: String) {
        // Malformed JSON, a missing key or a non-integer size throws JSONException back to the
        // caller.
        val jsonObject = JSONObject(json)

        val name = URLEncoder.encode(jsonObject.getString("name"), "utf-8")
        val size = jsonObject.getInt("size")
        val url = URLEncoder.encode(jsonObject.getString("url"), "utf-8")


        api.networkEventFileUpload(name, size, dto.idContents, url, object : AsyncCallback<Void?> {
            override fun onResult(result: Void?) {}

            override fun onException(exception: java.lang.Exception) {}
        })
    }
}
