/*
 * Records analytics events and screens as JSON lines on disk. Each tag builds a record with type,
 * name and time and queues it in pending. flush then adds a header from the SessionHeaderCreator,
 * plus the platform, the session id and any stored identifiers, and appends the record to the
 * file. flush does nothing until init has set a context and a header creator is set, so either
 * call may come first. All shared state is touched under the object's lock, because flush only
 * runs from synchronized methods.
 */
package com.localytics.android

import android.content.Context
import com.eldatec.libs.core.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The Topaz analytics client: opens and closes sessions, keeps the install facts up to date
 * ([TopazInfoRetriever]) and keeps each tagged event and screen, with the session header, in a
 * local store (one JSON record a line in [STORE_FILE]). Records tagged before [init] and
 * [setSessionHeaderCreator] wait in memory and are stored then.
 */
object TopazClient {
    const val STORE_FILE = "topaz_records.jsonl"
    private const val IDENTIFIERS = "TopazIdentifiers"

    private var context: Context? = null
    private var platform = SupportedPlatforms.GOOGLE
    private var debug = false
    private var headerCreator: SessionHeaderCreator? = null
    /**
     * Null between close and the next open; records stored in that gap carry no session_id.
     */
    private var sessionId: String? = null
    /**
     * Records waiting for flush. They are only touched from synchronized methods.
     */
    private val pending = mutableListOf<JSONObject>()

    @JvmStatic
    @Synchronized
    fun isInitialized(): Boolean = context != null

    /**
     * Starts the client and opens the first session. The advertising id is read off the main thread.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context, singleActivity: Boolean, platform: SupportedPlatforms, debug: Boolean) {
        val appContext = context.applicationContext ?: context
        this.context = appContext
        this.platform = platform
        this.debug = debug
        Logger.log(this, "init: singleActivity=%s platform=%s", singleActivity, platform)
        TopazInfoRetriever.onInit(appContext)
        // AdvertisingIdClient cannot be called on the main thread, so a plain thread reads it.
        // Until that thread ends, getAdvertisingId returns the value onInit loaded from an earlier
        // run.
        Thread { readAdvertisingId(appContext) }.start()
        // open runs before flush, so records queued before init are stored with the new session
        // id.
        open()
        flush()
    }

    @JvmStatic
    @Synchronized
    fun setSessionHeaderCreator(creator: SessionHeaderCreator) {
        headerCreator = creator
        // Records tagged before a creator was set are stored now, provided init has already run.
        flush()
    }

    /** Opens a session unless one is open. */
    @JvmStatic
    @Synchronized
    fun open() {
        val ctx = context ?: return
        // A second open keeps the current session, so the session count rises once per session.
        if (sessionId != null) return
        sessionId = UUID.randomUUID().toString()
        TopazInfoRetriever.onSessionOpened(ctx)
    }

    /** Closes the open session. */
    @JvmStatic
    @Synchronized
    fun close() {
        // Only clears the id. Records tagged afterwards are still stored, just without session_id,
        // and the next open starts a new session.
        sessionId = null
    }

    @JvmStatic
    fun tagEvent(eventName: String) = tagEvent(eventName, emptyMap())

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>) =
        tagEvent(eventName, attributes, emptyList())

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>, dimensions: List<String>) {
        tag("event", eventName) {
            put("attributes", JSONObject(attributes))
            put("dimensions", JSONArray(dimensions))
        }
    }

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>, dimensions: List<String>, value: Long) {
        tag("event", eventName) {
            put("attributes", JSONObject(attributes))
            put("dimensions", JSONArray(dimensions))
            put("value", value)
        }
    }

    @JvmStatic
    fun tagScreen(screenName: String) {
        tag("screen", screenName)
    }

    /** Sets an identifier of the user (kept across runs); each later record carries it. */
    @JvmStatic
    @Synchronized
    fun setValueForIdentifier(key: String, value: String) {
        // Before init the identifier is dropped, not queued, unlike tagged records.
        val ctx = context ?: return Logger.warn(this, "setValueForIdentifier before init: $key dropped")
        ctx.getSharedPreferences(IDENTIFIERS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @JvmStatic
    @Synchronized
    private fun tag(type: String, name: String, fill: JSONObject.() -> Unit = {}) {
        val record = JSONObject()
            .put("type", type)
            .put("name", name)
            .put("time", System.currentTimeMillis())
        record.fill()
        // The record is queued first, so one tagged before init or before a header creator waits
        // for a later flush.
        pending.add(record)
        flush()
    }

    /** Stores the waiting records, each with the current header and identifiers. */
    private fun flush() {
        val ctx = context ?: return
        val creator = headerCreator ?: return
        val ids = ctx.getSharedPreferences(IDENTIFIERS, Context.MODE_PRIVATE).all
        pending.forEach { record ->
            val header = creator.createHeader()
            header["platform"] = platform.name
            sessionId?.let { header["session_id"] = it }
            record.put("header", JSONObject(header))
            if (ids.isNotEmpty()) record.put("identifiers", JSONObject(ids))
            if (debug) Logger.log(this, "record %s", record)
            File(ctx.filesDir, STORE_FILE).appendText(record.toString() + "\n")
        }
        // Cleared only after every record has been written.
        pending.clear()
    }

    private fun readAdvertisingId(ctx: Context) {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
            // With limited ad tracking the id is stored as null, which replaces any id saved
            // before.
            TopazInfoRetriever.setAdvertisingId(ctx, if (info.isLimitAdTrackingEnabled) null else info.id)
        } catch (e: Exception) {
            Logger.warn(this, e)
        }
    }
}
