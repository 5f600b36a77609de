/*
 * Parses a Content-Security-Policy header value into directives keyed by their lowercased name,
 * lets callers append or query values per directive, and rebuilds the header text. The constructor
 * splits on ';', trims each part and wraps it in a PolicyDirective. The first whitespace-separated
 * token of a part is the directive name and the rest are its values. The map keeps first-insertion
 * order, so value reproduces the original directive order.
 */
package com.norsatix.http_client.headers

class ContentSecurityPolicy(headerValue: String) {

    companion object {
        const val HEADER_NAME = "content-security-policy"
    }

    private class PolicyDirective(private val directivePolicy: String) {
        private val spaceSeparated
            get() = directivePolicy.split("\\s+".toRegex())
        val directive: String? =
            if ((spaceSeparated).isNotEmpty()) spaceSeparated[0].lowercase() else null
        private val values: MutableList<String> =
            if (spaceSeparated.size > 1) {
                // Drops the name token, so "script-src a b" stores the values [a, b].
                spaceSeparated.slice(1..spaceSeparated.size - 1).toMutableList()
            } else {
                mutableListOf<String>()
            }

        val value: String
            get() = "$directive ${values.joinToString(" ")}"

        fun addValue(value: String) {
            values.add(value)
        }

        fun hasValue(value: String): Boolean {
           // The match ignores case, so 'SELF' finds 'self'.
           if (values.any { it.lowercase() == value.lowercase() }) {
               return true
           }
            return false
        }
    }

    private val policyDirectives = mutableMapOf<String, PolicyDirective>()

    init {
        headerValue.split(";").forEach { policy ->
            val directivePolicy = PolicyDirective(policy.trim())

            // A repeated directive name replaces the earlier entry, so only the last occurrence
            // survives.
            policyDirectives[directivePolicy.directive ?: return@forEach] = directivePolicy
        }
    }

    val value: String
        get() = policyDirectives.values.joinToString("; ") { it.value }

    /**
     * Keys are lowercased names, so the directive must be passed in lowercase; an unknown
     * directive is silently ignored.
     */
    fun addValue(directive: String, value: String) {
        policyDirectives[directive].also {
            it ?: return

            it.addValue(value)
        }
    }

    fun hasValue(directive: String, value: String): Boolean = policyDirectives[directive].also {
        it ?: return false
    }?.hasValue(value) ?: false
}
