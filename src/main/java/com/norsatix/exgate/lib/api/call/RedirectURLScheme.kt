/*
 * Sends a GET to the server's redirectUrlScheme path with the input's values as query parameters
 * and returns the response's Location header as a Uri. The HTTP client is built once in init with
 * redirects switched off, so the redirect target stays in the response rather than being followed.
 * execute suspends and makes the call on the IO dispatcher; executeForJava lets callers without
 * coroutines launch it on the main dispatcher and receive the result through a callback.
 */
package com.norsatix.exgate.lib.api.call

import android.net.Uri
import com.norsatix.exgate.lib.api.async.AsyncCallback
import com.norsatix.exgate.lib.api.utils.urlEncode
import com.norsatix.http_client.HTTPClient
import com.norsatix.http_client.Request
import com.norsatix.log.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RedirectURLScheme(private val input: RedirectURLSchemeInput) {

    private lateinit var httpClient: HTTPClient
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        setupHTTPClient()
    }

    private val httpClientConfig: HTTPClient.Config
        get() {
            val config = HTTPClient.Config()
            config.followRedirects = false
            config.treatErrorResponseCodeAsError = true
            return config
        }

    private fun setupHTTPClient() {
        httpClient = HTTPClient(httpClientConfig)
    }

    suspend fun execute(): Uri? {
        val serverURL: String = input.serverURL
        // Null values become empty parameters, and non-null values are URL-encoded before they go
        // into the query.
        val tenantCode: String = input.tenantCode?.urlEncode() ?: ""
        val loginName: String = input.loginName?.urlEncode() ?: ""
        val loginPassword: String = input.loginPassword?.urlEncode() ?: ""
        val mailAddress: String = input.mailAddress?.urlEncode() ?: ""
        val url = "${serverURL}/redirectUrlScheme/?tenantCode=${tenantCode}&loginName=${loginName}&loginPassword=${loginPassword}&mailAddress=${mailAddress}&sslMode=1"
        val request = Request(url, "GET")
        return withContext(Dispatchers.IO) {
            try {
                httpClient.call(request)
            } catch (e: IOException) {
                Log.w("EXGATE_LIB", "Error on execute()", e)
                null
            }?.let { response ->
                Log.i("EXGATE_LIB", "Response status code from /redirectURLScheme: ${response.statusCode}")
                val locationHeaderValue = response.getFirstHeaderValue("Location")
                Log.i("EXGATE_LIB", "Location header in response from /redirectURLScheme: $locationHeaderValue")
                // A missing Location header gives null rather than an exception.
                locationHeaderValue?.let { Uri.parse(it) }
            }
        }
    }

    fun executeForJava(callback: AsyncCallback<Uri?>) {
        coroutineScope.launch {
            // The callback gets null when the call failed or had no Location header.
            callback.onResult(execute())
        }
    }
}
