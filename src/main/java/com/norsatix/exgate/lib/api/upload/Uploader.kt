/*
 * Talks to a file-uploader service whose base URL is the configured server's scheme and authority
 * plus /upload. Every call needs the uploader API key, which is sent as a header. Without the key,
 * a call returns null or false before any URL is built. loadConfig reads /apis/about and stores
 * its max file size, available probes /apis/about/<dir>, and upload posts to /apis/file/<dir>.
 * Network calls run on the IO dispatcher, and loadConfigForJava runs loadConfig from a
 * Main-dispatcher scope and reports the outcome to a callback.
 */
package com.norsatix.exgate.lib.api.upload

import android.content.Context
import android.net.Uri

import com.norsatix.exgate.lib.api.async.AsyncCallback
import com.norsatix.exgate.lib.api.context.ExgateContext
import com.norsatix.exgate.lib.api.context.exgate
import com.norsatix.exgate.lib.api.settings.uploader.MaxFileSize
import com.norsatix.http_client.HTTPClient
import com.norsatix.http_client.Request
import com.norsatix.http_client.body.MultipartRequestBody
import com.norsatix.http_client.headers.Headers
import com.norsatix.log.Log

import java.io.File
import java.io.IOException
import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.arnx.jsonic.JSON

class Uploader(
    private val context: Context
) {

    companion object {
        const val JSON_KEY_FILE_UPLOADER_MAX_FILE_SIZE = "maxFileSize"
    }

    /**
     * Assigned once in init, and every request shares this client and its config.
     */
    private lateinit var httpClient: HTTPClient
    /**
     * Built lazily from url, which throws when no server URL is set. A failed build is retried on
     * the next access. Once built, the root keeps the server URL that was read at that moment.
     */
    private val rootUrlOfAbout by lazy {
        "${this.url}/apis/about"
    }
    private val rootUrlOfFileAPI by lazy {
        "${this.url}/apis/file"
    }
    /**
     * Uses the Main dispatcher, so work launched here, including the Java callbacks, starts on the
     * main thread.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        this.setupHTTPClient()
    }

    // ---------------------------------------------------------------------------------------------
    // Setting info

    private val url: String
        get() {
            // Only the scheme and authority of the server URL are kept. Any path or query is
            // dropped, and /upload takes its place.
            return ExgateContext.Instance.getOrCreate(this.context).serverURL?.value?.let {
                val url = Uri.parse(it)
                url.scheme + "://" + url.authority + "/" + "upload"
            } ?: throw Exception("Server url is required to set")
        }
    
    private val uploaderRequestHeaders
        get() = ExgateContext.Instance.getOrCreate(context).uploader.apiKey?.value?.let {
            Headers.fromMap(mutableMapOf("x-fu-api-key" to it))
        }
    
    // ---------------------------------------------------------------------------------------------
    // HTTP
    
    private val httpClientConfig: HTTPClient.Config
        get() {
            return HTTPClient.Config()
                .apply {
                    followRedirects = true
                    treatErrorResponseCodeAsError = true
                    customHeaders = Headers.fromMap(
                        mutableMapOf("User-Agent" to "EXGATE-Client")
                    )
                }
        }
    
    private fun setupHTTPClient() {
        this.httpClient = HTTPClient(this.httpClientConfig)
    }
    
    // ---------------------------------------------------------------------------------------------
    // URLs
    
    private fun createUrlOfAbout(destDirName: String): String {
        return "${this.rootUrlOfAbout}/$destDirName"
    }

    private fun createUrlOfFileAPI(destDirName: String): String {
        return "${this.rootUrlOfFileAPI}/$destDirName"
    }
    
    // ---------------------------------------------------------------------------------------------
    // Load config

    private suspend fun callAboutRoot(): Map<*, *>? {
        // The key is checked first, so a missing key returns null without touching the lazy root
        // URL, which may throw.
        val headers = this.uploaderRequestHeaders ?: return null
        val req = Request(
            this.rootUrlOfAbout,
            "GET",
            headers
        )
        return withContext(Dispatchers.IO) {
            // Only IOException is caught here. Other failures, from the call or from JSON
            // decoding, propagate to the caller.
            val resp = try {
                this@Uploader.httpClient.call(req)
            } catch (e: IOException) {
                Log.w(
                    "EXGATE_LIB",
                    "Error on callAboutRoot()",
                    e
                )
                null
            }
            return@withContext if (resp == null) {
                null
            } else {
                val body = resp.body.asString(resp.headers.getContentType())
                Log.i(
                    "EXGATE_LIB",
                    "Reply from file-uploader /apis/about: $body"
                )
                JSON.decode(
                    body,
                    Map::class.java
                )
            }
        }
    }

    suspend fun loadConfig() {
        val config = this.callAboutRoot() ?: return
        Log.d(
            "EXGATE_LIB",
            "file-uploader config: $config"
        )
        // If the key is missing or its value did not decode as BigDecimal, the stored limit is
        // left unchanged.
        val fileSize = config[JSON_KEY_FILE_UPLOADER_MAX_FILE_SIZE] as? BigDecimal ?: return
        Log.d(
            "EXGATE_LIB",
            "Max file size to upload to file-uploader: $fileSize"
        )
        // toLong drops any fraction, so 1048576.5 is stored as 1048576.
        this.context.exgate.uploader.maxFileSize = MaxFileSize(fileSize.toLong(), this.context)
    }

    /**
     * Lets Java callers run loadConfig. Any Exception, such as a missing server URL, goes to
     * onException; otherwise onResult(null) is called once.
     */
    fun loadConfigForJava(callback: AsyncCallback<Void>) {
        this.coroutineScope.launch {
            try {
                this@Uploader.loadConfig()
            } catch (e: Exception) {
                callback.onException(e)
                return@launch
            }
            callback.onResult(null)
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    // API
    
    suspend fun available(destDirName: String): Boolean {
        val headers = this.uploaderRequestHeaders ?: return false
        // Building the URL reads the lazy root, which throws when no server URL is set. That case
        // is logged and reported as unavailable.
        val url = try {
            this.createUrlOfAbout(destDirName)
        } catch (e: Exception) {
           Log.w(
               "EXGATE_LIB",
               "Error checking file-uploader availability", 
               e
           )
           return false
        }
        val req = Request(
            url,
            "GET",
            headers
        )
        return withContext(Dispatchers.IO) {
            val resp = try {
                this@Uploader.httpClient.call(req)
            } catch (e: IOException) {
                Log.w(
                    "EXGATE_LIB",
                    "Error on available($destDirName)",
                    e
                )
                null
            }
            // Any response that comes back without an IOException counts as available, and its
            // body is only logged.
            return@withContext if (resp == null) {
                false
            } else {
                val body = resp.body.asString(resp.headers.getContentType())
                Log.i(
                    "EXGATE_LIB",
                    "Reply from file-uploader /apis/about/$destDirName: $body"
                )
                true
            }
        }
    }

    suspend fun upload(filePath: String, fileName: String, destDirName: String): Boolean {
        val headers = this.uploaderRequestHeaders ?: return false
        // Unlike in available, an exception from a missing server URL is not caught here and
        // reaches the caller.
        val url = this.createUrlOfFileAPI(destDirName)
        val body = MultipartRequestBody()
        // Sent as a single multipart part named file under the given file name, with the content
        // read from filePath.
        body.addFormData("file", fileName, "application/octet-stream", File(filePath))
        val req = Request(
            url,
            "POST",
            headers,
            body
        )
        return withContext(Dispatchers.IO) {
            try {
                // The response is discarded. The caller is told whether the file arrived: an IO
                // failure or an error status gives false.
                this@Uploader.httpClient.call(req)
                true
            } catch (e: IOException) {
                Log.w(
                    "EXGATE_LIB",
                    "Error on upload($filePath, $fileName, $destDirName)",
                    e
                )
                false
            }
        }
    }
    
}
