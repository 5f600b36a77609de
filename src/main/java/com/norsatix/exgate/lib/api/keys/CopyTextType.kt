/*
 * Maps integer codes to copy-text types, and the lookup scans every value in turn.
 */
package com.norsatix.exgate.lib.api.keys

@Suppress("MemberVisibilityCanBePrivate")
enum class CopyTextType (val code: Int) {
    APPROVAL(0),
    DISAPPROVAL(1),
    APPROVAL_APP_ONLY(3);


    companion object {
        /**
         * Returns null for any unlisted code, including 2, because the codes jump from 1 to 3.
         */
        fun getCopyTextType(code: Int) : CopyTextType? {
            for (type in CopyTextType.values()) {
                if (type.code == code) {
                    return type
                }
            }
            return null
        }
    }
}
