package com.norsatix.http_client.body

/**
 * Common interface for any kind of request body
 */
interface RequestBody {

    /**
     * Create a [com.squareup.okhttp.RequestBody] from this interface
     */
    fun createOkHttpRequestBody(): com.squareup.okhttp.RequestBody
}
