/*
 * Created once, when the object is first used; a Gson instance can be shared across threads.
 */
package com.brirarix.libs.ads.core.infrastructure.json

import com.google.gson.Gson

/**
 * The one Gson instance the SDK's JSON helpers share.
 */
object GsonProvider {
    val gsonInstance: Gson = Gson()
}
