/*
 * Form-encodes a string using UTF-8 bytes, so spaces become plus signs.
 */
package com.norsatix.exgate.lib.api.utils

import java.net.URLEncoder

internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
