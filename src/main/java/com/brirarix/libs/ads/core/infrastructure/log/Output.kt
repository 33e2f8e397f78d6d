/*
 * Declares a four-method output sink, each method taking a tag string and a message string.
 */
package com.brirarix.libs.ads.core.infrastructure.log

interface Output {
    fun d(tag: String, message: String)
    fun e(tag: String, message: String)
    fun i(tag: String, message: String)
    fun w(tag: String, message: String)
}
