/*
 * Stores a NotificationState as JSON in an app-private file and keeps the loaded state cached in
 * memory. save serializes on the calling thread, then writes on AsyncTask's serial executor, so
 * writes run one at a time in order and failures are only logged. load returns the cached instance
 * when set, otherwise reads and parses the file and caches the result. A missing, unreadable or
 * malformed file gives a fresh NotificationState.
 */
package com.eldatec.libs.notifications

import android.content.Context
import android.os.AsyncTask
import com.google.gson.JsonSyntaxException
import com.eldatec.libs.core.Logger
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object NotificationStatePersistence {

    private const val NOTIFICATION_STATE_FILE = "NotificationState.txt"
    /**
     * Filled by load on its first call; later loads return it without reading the file.
     */
    internal var instance: NotificationState? = null

    @JvmStatic
    fun save(context: Context, notificationState: NotificationState?) {
        // Serialized before the hand-off, so the write uses the state as it was at this call.
        val json = NotificationManager.GSON.toJson(notificationState)

        AsyncTask.SERIAL_EXECUTOR.execute {
            try {
                // MODE_PRIVATE replaces the whole file on each save.
                OutputStreamWriter(context.openFileOutput(NOTIFICATION_STATE_FILE,
                        Context.MODE_PRIVATE)).use { outputStreamWriter -> outputStreamWriter.write(json) }
            } catch (ex: IOException) {
                Logger.warn(NotificationStatePersistence::class.java, ex)
            }
        }
    }

    @JvmStatic
    fun load(context: Context): NotificationState {
        return instance ?: loadFromPersistence(context)
                .also { instance = it }
    }

    private fun loadFromPersistence(context: Context): NotificationState {
        try {
            context.openFileInput(NOTIFICATION_STATE_FILE)?.use { inputStream ->
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                var inputString: String? = bufferedReader.readLine()

                while (inputString != null) {
                    // Each line gets a leading newline; JSON ignores this whitespace.
                    stringBuilder.append("\n").append(inputString)
                    inputString = bufferedReader.readLine()
                }

                val json = stringBuilder.toString()
                // Gson returns null for empty input, such as an empty file, so a default state is
                // used then.
                return NotificationManager.GSON.fromJson(json, NotificationState::class.java)
                        ?: NotificationState()
            }
        } catch (fileNotFound: FileNotFoundException) {
            Logger.warn(NotificationStatePersistence::class.java, fileNotFound)
        } catch (ex: IOException) {
            Logger.warn(NotificationStatePersistence::class.java, ex)
        } catch (ex: JsonSyntaxException) {
            Logger.warn(NotificationStatePersistence::class.java, ex)
        }
        return NotificationState()
    }
}
