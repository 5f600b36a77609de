/*
 * Lets any Context reach the shared library state as context.exgate.
 */
@file:JvmName("ExgateContextKt")

package com.norsatix.exgate.lib.api.context

import android.content.Context

val Context.exgate: ExgateContext
    get() {
        return ExgateContext.getOrCreate(this)
    }
