/*
 * Fetches an image over HTTP on the IO dispatcher and decodes it into a Bitmap, returning null for
 * any non-200 response.
 */
package com.brirarix.renderer.infrastructure.vast

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageDownloader {

    suspend fun downloadImage(
        url: String
    ): Bitmap? {
        return withContext(Dispatchers.IO) {
            val url = URL(url)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // use closes the stream; decodeStream itself yields null when the bytes are not a
                // decodable image.
                connection.inputStream.use { inputStream: InputStream -> BitmapFactory.decodeStream(inputStream) }
            } else {
                connection.disconnect()
                null
            }
        }
    }
}
