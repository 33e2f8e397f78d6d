/*
 * Loads an MRAID payload into a web view on a background coroutine, then shows it by registering
 * itself in RendererLocator under the composed HTML and starting MraidWebViewActivity with that
 * HTML as its "id" extra. State moves INITIAL, LOADING, LOADED, SHOWING, SHOWN, or to
 * WEBVIEW_RP_KILLED when the web view reports a rendering error. load must complete successfully
 * before show returns true. The listener setters wrap host callbacks with logging, and the on…
 * methods forward web view events to those callbacks.
 */
package com.brirarix.renderer.domain.mraid

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.brirarix.renderer.Renderer
import com.brirarix.renderer.domain.LogLevel
import com.brirarix.renderer.domain.LogLevel.ERROR
import com.brirarix.renderer.domain.LogLevel.INFO
import com.brirarix.renderer.domain.LogLevel.WARNING
import com.brirarix.renderer.domain.Logger
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.RendererState
import com.brirarix.renderer.domain.RendererState.INITIAL
import com.brirarix.renderer.domain.RendererState.LOADED
import com.brirarix.renderer.domain.RendererState.LOADING
import com.brirarix.renderer.domain.RendererState.SHOWING
import com.brirarix.renderer.domain.RendererState.SHOWN
import com.brirarix.renderer.domain.RendererState.WEBVIEW_RP_KILLED
import com.brirarix.renderer.domain.StdOutLogger
import com.brirarix.renderer.domain.mraid.views.MraidWebViewActivity
import com.brirarix.renderer.infrastructure.mraid.JsFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

open class MraidRenderer(private val context: Context,
                    internal val payload: String,
                    val webView: MraidWebView,
                    logLevel: LogLevel = LogLevel.INFO
) : Renderer {

    override val logger: Logger = StdOutLogger(logLevel)
    /**
     * The context has no Job, so launched coroutines have no parent here; each load returns its
     * own Job for the caller to track or cancel.
     */
    private val scope = CoroutineScope(EmptyCoroutineContext)
    /**
     * These callbacks start as no-ops, so any event that fires before a listener is set is dropped
     * silently.
     */
    private var adShowStarted: () -> Unit = {}
    private var adCompleted: () -> Unit = {}
    private var adClosed: () -> Unit = {}
    private var adClicked: () -> Unit = {}
    private var adLoaded: () -> Unit = {}
    private var adShowFailed: (Error) -> Unit = { _ -> }
    internal var adLoadFailed: (Error) -> Unit = { _ -> }
    /**
     * This is assigned inside load; reading it earlier (for example through attachToView) throws
     * UninitializedPropertyAccessException.
     */
    lateinit var html: String

    internal var state: RendererState = RendererState.INITIAL
    internal var pageErrorListener: (() -> Unit)? = null
    private var userClickedAdCallback: ((clickUrl: String) -> Unit)? = null
    private var userClosedAdCallback: (() -> Unit)? = null

    override fun load(): Job {
        return scope.launch(Dispatchers.IO) {
            // A repeated load is reported through adLoadFailed and leaves the current state
            // unchanged.
            if (state != INITIAL) {
                adLoadFailed(Error("Load ad called at invalid state"))
                logger.log(ERROR, "Load ad called at invalid state $state")
                return@launch
            }

            state = LOADING

            // This is registered before loading starts. A renderer crash then moves the state off
            // LOADING, so loadWebView discards the result it gets afterwards.
            webView.setOnRenderingErrorListener {
                state = WEBVIEW_RP_KILLED
                pageErrorListener?.invoke()
                adLoadFailed(Error(it.message))
            }

            // The same string is the page content, the RendererLocator key and the activity's "id"
            // extra.
            html = JsFacade.facade + payload

            loadWebView(webView, html)
        }
    }

    /**
     * A false return and a thrown exception both count as failure. The error text uses the
     * exception's localized message or, if there is none, a fixed message. On failure the state is
     * left at LOADING, so hasLoaded stays false.
     */
    internal suspend fun loadWebView(webView: MraidWebView, html: String ) {
        var success = false
        var exception: Exception? = null

        try {
            success = webView.load(html)
        } catch (ex: Exception) {
            exception = ex
        }

        // The result is ignored once the renderer has left the loading state
        if (state != LOADING) {
            return
        }

        if (success) {
            state = LOADED
            adLoaded()
        } else {
            pageErrorListener?.invoke()
            // Drops any locator entry under this HTML, so the activity cannot look this renderer
            // up.
            RendererLocator.remove(this.html)
            adLoadFailed(
                Error("Failed to load a resource: " + (exception?.localizedMessage ?: "Internal webView MraidWebView returned false when trying to load."))
            )
        }
    }

    override fun hasLoaded(): Boolean {
        return state == LOADED
    }

    /**
     * The renderer is put in the locator before the activity starts, so a lookup by the "id" extra
     * can find it. The viewGroup argument is not read.
     */
    open fun attachToView(viewGroup: ViewGroup?) {
        val intent = Intent(context, MraidWebViewActivity::class.java)
        intent.putExtra("id", html)
        RendererLocator.put(html, this)
        context.startActivity(intent)
    }

    override fun show() {
        show(null)
    }

    /**
     * This succeeds only from LOADED. From there it switches to SHOWING and replaces the load-time
     * error listener, so later rendering errors go to adShowFailed instead of adLoadFailed.
     */
    override fun show(viewGroup: ViewGroup?): Boolean {
        if (!hasLoaded()) {
            logger.log(WARNING, "Mraid not loaded or failed to load")
            adShowFailed(Error("Mraid not loaded or failed to load"))
            return false
        }

        state = SHOWING
        logger.log(INFO, "Showing Ad...")

        webView.setOnRenderingErrorListener {
            state = WEBVIEW_RP_KILLED
            pageErrorListener?.invoke()
            adShowFailed(Error(it.message))
        }

        webView.setOnClickListener {
            userClickedAdCallback?.invoke(it)
            adClicked.invoke()
        }

        // On close, the locator entry is removed and the web view released before the state
        // becomes SHOWN. After that, adCompleted fires and then the user close callback.
        webView.setOnCloseListener {
            RendererLocator.remove(html)
            webView.release()
            state = SHOWN
            adCompleted.invoke()
            userClosedAdCallback?.invoke()
        }

        attachToView(viewGroup)
        return true
    }

    /**
     * Notifies the web view first, then fires adShowStarted.
     */
    fun onWebViewStarted() {
        webView.notifyViewStarted()
        adShowStarted.invoke()
    }

    fun setOnUserClosedAdListener(callback: () -> Unit) {
        userClosedAdCallback = callback
    }

    fun setOnUserClickedAdListener(callback: (clickUrl: String) -> Unit) {
        userClickedAdCallback = callback
    }

    fun setOnPageErrorListener(callback: () -> Unit) {
        pageErrorListener = callback
    }

    /**
     * Reports the error to the web view and the show-failed callback, and leaves the state
     * unchanged.
     */
    fun onWebViewError(error: String) {
        webView.notifyError(error)
        adShowFailed(Error(error))
    }

    fun onWebViewClosed() {
        adClosed()
    }

    /**
     * Each setter replaces the earlier callback, so only the last one registered receives events,
     * and each wraps it to log before invoking.
     */
    override fun setOnAdShowStartedListener(callback: () -> Unit) {
        adShowStarted = {
            logger.log(INFO, "Ad started to been shown")
            callback.invoke()
        }
    }

    override fun setOnAdClickedListener(callback: () -> Unit) {
        adClicked = {
            logger.log(INFO, "Ad was clicked")
            callback.invoke()
        }
    }

    override fun setOnAdCompletedListener(callback: () -> Unit) {
        adCompleted = {
            logger.log(INFO, "Ad completed")
            callback.invoke()
        }
    }

    override fun setOnAdClosedListener(callback: () -> Unit) {
        adClosed = {
            logger.log(INFO, "Ad was closed")
            callback.invoke()
        }
    }

    override fun setOnAdShowFailedListener(callback: (Error) -> Unit) {
        adShowFailed = {
            logger.log(ERROR, "Error while showing Ad (${it.message}): ${it.cause}")
            callback.invoke(it)
        }
    }

    override fun setOnAdLoadFailedListener(callback: (Error) -> Unit) {
        adLoadFailed = {
            logger.log(ERROR, "Error while loading Ad (${it.message}): ${it.cause}")
            callback.invoke(it)
        }
    }

    override fun setOnAdLoadedListener(callback: () -> Unit) {
        adLoaded = {
            logger.log(INFO, "Ad was loaded")
            callback.invoke()
        }
    }
}
