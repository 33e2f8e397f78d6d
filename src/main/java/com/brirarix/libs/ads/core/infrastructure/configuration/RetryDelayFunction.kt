/*
 * Decides retries from an error stream. A retryable error under the maximum count increments the
 * shared counter and emits after a delay, while any other error is re-emitted and ends retrying.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.Constants
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlin.math.floor
import kotlin.random.Random

internal class RetryDelayFunction(
    private val service: HTTPConfigurationService,
    private val retryCount: Ref.IntRef
) : Function<Observable<Throwable>, ObservableSource<*>> {
    override fun apply(err: Observable<Throwable>): ObservableSource<*> {
        // Exponential delay with +/-10% jitter, in milliseconds
        val delayInMillis = floor(exp(retryCount.element.toDouble()) * Random.nextDouble(Constants.DEFAULT_CADS_RETRY_JITTER_FROM, Constants.DEFAULT_CADS_RETRY_JITTER_UNTIL) * 1000).toLong()
        return err.flatMap { er ->
            if (service.isRetryableError(er) && retryCount.element < Constants.DEFAULT_CADS_MAX_RETRIES) {
                retryCount.element++
                Observable.timer(delayInMillis, TimeUnit.MILLISECONDS)
            } else {
                Observable.error<Long>(er)
            }
        }
    }
}
