/*
 * Sends errors that RxJava cannot deliver, and those passed to uncaughtException, down one path
 * that publishes an ExceptionEvent and then logs the error. Constructing the class installs it as
 * RxJava's global error handler, replacing any handler set earlier. isBug affects only the log
 * type.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.events.DomainEventNotifier
import com.brirarix.libs.ads.core.domain.events.ExceptionEvent
import com.brirarix.libs.ads.core.domain.exceptions.InconsistentAdaptersException
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins

class GlobalErrorHandler(
  private val domainEventNotifier: DomainEventNotifier
) : Thread.UncaughtExceptionHandler {
  private val log = Logger(GlobalErrorHandler::class, LoggingPackage.DOMAIN)

  init {
    addGlobalErrorHandler()
  }

  private fun addGlobalErrorHandler() {
    RxJavaPlugins.setErrorHandler {
      catchException(it)
    }
  }

  /**
   * A null throwable is ignored.
   */
  override fun uncaughtException(t: Thread?, e: Throwable?) {
    e?.let {
      catchException(it)
    }
  }

  /**
   * An InconsistentAdaptersException found as the direct cause is rethrown instead of reported, so
   * no event or log is produced for it. Only the immediate cause is checked, not the error itself
   * or deeper causes.
   */
  private fun catchException(e: Throwable) {
    if (e.cause is InconsistentAdaptersException) {
      throw e.cause as InconsistentAdaptersException
    }
    val event = ExceptionEvent(e)
    domainEventNotifier.onNext(event)
    val type = if (isBug(e)) LogType.UNHANDLED_ERROR else LogType.UNKNOWN
    log.error(
        "[Global Error Handler] ${e.message ?: "unknown error"}",
        mapOf(
            "type" to type,
            "error" to e.stackTrace.contentToString()),
        error = e
    )
  }

  /**
   * These types are logged as UNHANDLED_ERROR and everything else as UNKNOWN. Subclasses match
   * too, so a NumberFormatException, being an IllegalArgumentException, counts as a bug.
   */
  @SuppressWarnings("CyclomaticComplexMethod")
  private fun isBug(error: Throwable) =
    when (error) {
      is OnErrorNotImplementedException -> true
      is MissingBackpressureException -> true
      is IllegalStateException -> true
      is NullPointerException -> true
      is IllegalArgumentException -> true
      is CompositeException -> true
      else -> false
    }
}
