/*
 * Holds uploader settings loaded from the cache at construction, and each property setter persists
 * its new value.
 */
package com.norsatix.exgate.lib.api.settings.uploader

import android.content.Context

@Suppress("MemberVisibilityCanBePrivate")
class Uploader(context: Context) {

    var apiKey: APIKey? = APIKey.createFromCache(context)
        set(value) {
            field = value
            // Null is not written, so the cached key survives.
            value?.writeToCache()
        }

    var maxFileSize: MaxFileSize = MaxFileSize.createFromCache(context)
        set(value) {
            field = value
            value.writeToCache()
        }
}
