package com.norsatix.exgate.lib.api.settings.filedeliverer

import android.content.Context
import com.norsatix.exgate.lib.api.context.exgate
import java.net.URLEncoder

@Suppress("MemberVisibilityCanBePrivate")
class FileDeliverer(private val context: Context) {

    var token: Token? = Token.createFromCache(context)
        set(value) {
            field = value
            value?.writeToCache()
        }

    var destDirName: DestDirName = DestDirName.createFromCache(context)
        set(value) {
            field = value
            value.writeToCache()
        }

    fun createUrlToFile(fileName: String, mimeType: String?): String {
        // Reads the URL and token through context.exgate, not this instance's token field;
        // throws when either is unset.
        val url = context.exgate.serverURL?.asURI ?:
        throw Exception("Server URL required.")
        val token = context.exgate.fileDeliverer.token?.value ?:
        throw Exception("File deliverer token is required.")
        // Keeps only the scheme and authority of the server URL; fileName and mimeType are
        // URL-encoded, and a null mimeType gives an empty ct.
        return url.scheme +
                "://" +
                url.authority +
                "/getfile?" +
                "t=$token&f=${URLEncoder.encode(fileName, "UTF-8")}&ct=${URLEncoder.encode(mimeType ?: "", "UTF-8")}&v=1"
    }
}
