/*
 * Exception carrying an HTTP status code alongside its message.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

class HttpException(val code: Int, message: String) : Exception(message)
