/*
 * Lets a WebView's scripts stream blob contents into temporary files keyed by processId. Metadata
 * sets the MIME type. Data calls append base64-decoded chunks and record the end flag, and error
 * calls mark the file failed with the code. Each callback fetches or creates the entry, so no call
 * needs another to have come first for that processId.
 */
package jp.co.solsalix.opengate.ui.webview

import android.content.Context
import android.webkit.JavascriptInterface

import com.norsatix.exgate.lib.api.crypt.Base64
import com.norsatix.exgate.lib.api.temporaryfile.TemporaryFiles
import com.norsatix.log.Log

import org.json.JSONObject

class BlobInterface(private val context: Context) {
    companion object {
        const val JSI_NAME = "exgateBlobInterface"
    }

    @JavascriptInterface
    fun onMetaDataReceived(json: String) {
        val jsonObject = JSONObject(json)
        val processId = jsonObject.getString("processId")
        val type = jsonObject.getString("type")
        // Each metadata call overwrites any earlier MIME type for this processId.
        TemporaryFiles.getOrCreateAndAppend(processId, context).mimeType = type

        Log.d("EXGATE_LIB", "Blob meta data received from WebView. processId: $processId, MIME type: $type")
    }

    @JavascriptInterface
    fun onDataReceived(json: String) {
        val jsonObject = JSONObject(json)
        val processId = jsonObject.getString("processId")
        val base64Data = jsonObject.getString("base64Data")
        val end = jsonObject.getBoolean("end")
        val temporaryFile = TemporaryFiles.getOrCreateAndAppend(processId, context)
        // Chunks are concatenated in call order, so the page must send them in sequence.
        temporaryFile.append(Base64.decode(base64Data))
        // Follows the latest chunk's flag, so a chunk with end false after one with end true sets
        // it back to false.
        temporaryFile.saveComplete = end

        // Only the encoded length is logged, not the data itself.
        Log.d("EXGATE_LIB", "Blob data received from WebView. processId: $processId" + ", base64Data(length): ${base64Data.length}" + ", end: $end")
    }

    @JavascriptInterface
    fun onErrorReceived(json: String) {
        val jsonObject = JSONObject(json)
        val processId = jsonObject.getString("processId")
        val errorCode = jsonObject.getString("errorCode")
        TemporaryFiles.getOrCreateAndAppend(processId, context).apply {
            error = true
            // The code string from the page is stored as the file's error description.
            errorDescription = errorCode
        }

        Log.d("EXGATE_LIB", "Error received from WebView reading blob data. processId: $processId, errorCode: $errorCode")
    }
}
