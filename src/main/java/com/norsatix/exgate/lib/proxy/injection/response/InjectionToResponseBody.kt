package com.norsatix.exgate.lib.proxy.injection.response

import com.norsatix.exgate.lib.proxy.injection.InjectionPoint

open class InjectionToResponseBody(
        val mimeType: String,
        val injectionPoint: InjectionPoint,
        val data: ByteArray
) {
    /**
     * Equality and hash ignore data, so two injections with the same mime type and point are equal
     * whatever bytes they carry.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InjectionToResponseBody) {
            return false
        }

        return mimeType == other.mimeType &&
                injectionPoint == other.injectionPoint
    }

    override fun hashCode(): Int {
        var result = mimeType.hashCode()
        result = 31 * result + injectionPoint.hashCode()
        return result
    }
}
