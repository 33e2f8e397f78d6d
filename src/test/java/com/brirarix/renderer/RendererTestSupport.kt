/*
 * Helpers shared by the renderer tests. awaitJob drives Robolectric's main looper until a
 * coroutine Job completes. recordInto turns renderer callbacks into an ordered list of names.
 * TestServer is a local HTTP server that serves media and records every path requested. Tests
 * build a TestServer first and put its base URL into VAST XML. They then load a renderer through
 * awaitJob and wait on awaitHits for tracking calls that arrive off the main thread.
 */
package com.brirarix.renderer

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Job
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Collections

/** Runs the main looper until the job ends (the renderers load on IO and hop to Main). */
internal fun awaitJob(job: Job) {
    // The loop gives up after 60 seconds. Idling the main looper runs the Main continuations
    // posted by the job, and the short sleep lets IO threads make progress in between.
    val end = System.currentTimeMillis() + 60_000
    while (!job.isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("load did not end", job.isCompleted)
}

/** Records each renderer callback by name. */
internal fun Renderer.recordInto(events: MutableList<String>): Renderer = apply {
    setOnAdLoadedListener { events += "loaded" }
    setOnAdLoadFailedListener { events += "loadFailed" }
    setOnAdShowStartedListener { events += "started" }
    setOnAdShowFailedListener { events += "showFailed" }
    setOnAdCompletedListener { events += "completed" }
    setOnAdClickedListener { events += "clicked" }
    setOnAdClosedListener { events += "closed" }
}

/** Serves the given bodies on 127.0.0.1 (any other path: empty 200) and records every path asked. */
internal class TestServer(private val bodies: Map<String, ByteArray>) : AutoCloseable {
    val hits: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port, which base reads back. The handler records each
     * path before it answers.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits += path
            // A path listed in bodies gets its bytes. An unknown path starting with /missing gets
            // null and so a 404, while any other unknown path gets an empty 200. For example,
            // /missing.mp4 answers 404.
            val body = bodies[path] ?: if (path.startsWith("/missing")) null else ByteArray(0)
            val size = body?.size ?: 0
            // HttpServer takes a length of -1 to mean no response body, so empty 200s and 404s
            // send none.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (size == 0) -1 else size.toLong())
            if (size > 0) exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    /** Waits for the asynchronous tracking calls. */
    fun awaitHits(vararg paths: String) {
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds. containsAll checks only presence, so duplicate hits neither
        // help nor hurt here.
        while (!hits.containsAll(paths.toList()) && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue("missing ${paths.toList() - hits.toSet()} in $hits", hits.containsAll(paths.toList()))
    }

    /**
     * A delay of 0 stops the server at once.
     */
    override fun close() = server.stop(0)
}
