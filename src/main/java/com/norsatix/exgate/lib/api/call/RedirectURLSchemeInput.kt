package com.norsatix.exgate.lib.api.call

/**
 * Input for [RedirectURLScheme]; null values are sent as empty query parameters.
 */
data class RedirectURLSchemeInput(
    val serverURL: String,
    val tenantCode: String?,
    val loginName: String?,
    val loginPassword: String?,
    val mailAddress: String?
)
