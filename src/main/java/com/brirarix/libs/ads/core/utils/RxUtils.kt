/*
 * Gives Kotlin extensions and plain overloads that pin RxJava streams to the main, IO or
 * computation scheduler. It also gives fire-and-forget runners that subscribe to a callable and
 * keep the Disposable in one shared CompositeDisposable. The runners use the extensions for
 * scheduling and addToSubscriptions for tracking, so disposeEverything cancels every runner still
 * pending, whatever thread it targets. In each scheduling pair, subscribeOn sets where the
 * upstream work starts and observeOn sets where results are delivered, whatever their order in the
 * chain.
 */
package com.brirarix.libs.ads.core.utils

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object RxUtils {
    /**
     * Shared by every runner; it is a var only so that disposeEverything can put a fresh instance
     * in its place.
     */
    private var disposables = CompositeDisposable()

    fun Disposable.addToSubscriptions() {
        disposables.add(this)
    }

    @JvmName("addToSubscriptionsPlain")
    fun addToSubscriptions(disposable: Disposable) = disposable.addToSubscriptions()

    /**
     * clear() disposes every tracked subscription, such as a pending executeOnIO, and the new
     * instance means later addToSubscriptions calls add to an empty set.
     */
    fun disposeEverything() {
        disposables.clear()
        disposables = CompositeDisposable()
    }

    /**
     * subscribe() has no error handler, so an exception thrown by action goes to RxJavaPlugins
     * instead of to the caller.
     */
    fun executeOnUiThread(action: () -> Unit) {
        Completable
                .fromCallable(action)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
                .addToSubscriptions()
    }

    fun executeOnIO(action: () -> Unit) {
        Completable.fromCallable(action)
                .runOnIOReturnsOnIO()
                .subscribe()
                .addToSubscriptions()
    }

    fun executeOnComputation(action: () -> Unit) {
        Completable.fromCallable(action)
                .runOnComputationReturnsOnComputation()
                .subscribe()
                .addToSubscriptions()
    }

    /**
     * Blocks the calling thread until the main thread has run action, then returns its value or
     * rethrows its error.
     */
    fun <T> getOnUiThread(action: () -> T): T {
        return Single.fromCallable(action)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingGet()
    }

    // Plain forms of the helpers below, for callers that pass the stream as an argument

    @JvmName("runOnIOReturnsOnIOPlain")
    fun runOnIOReturnsOnIO(completable: Completable) = completable.runOnIOReturnsOnIO()

    @JvmName("runOnIOReturnsOnIOPlain")
    fun <T> runOnIOReturnsOnIO(single: Single<T>) = single.runOnIOReturnsOnIO()

    /**
     * The upstream subscription happens on the main thread, and each item reaches the subscriber
     * on an IO thread.
     */
    @JvmName("runOnMainThreadReturnsOnIOPlain")
    fun <T> runOnMainThreadReturnsOnIO(observable: Observable<T>) = observable.runOnMainThreadReturnsOnIO()

    @JvmName("runOnMainThreadReturnsOnIOPlain")
    fun <T> runOnMainThreadReturnsOnIO(single: Single<T>) = single.runOnMainThreadReturnsOnIO()

    // Single

    fun <T> Single<T>.runOnMainThreadReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())

    fun <T> Single<T>.runOnIOReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

    fun <T> Single<T>.runOnComputationReturnsOnComputation() =
            this
                    .observeOn(Schedulers.computation())
                    .subscribeOn(Schedulers.computation())

    // Observable

    fun <T> Observable<T>.runOnMainThreadReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())

    fun <T> Observable<T>.runOnIOReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

    fun <T> Observable<T>.runOnComputationReturnsOnComputation() =
            this
                    .observeOn(Schedulers.computation())
                    .subscribeOn(Schedulers.computation())

    // Maybe

    fun <T> Maybe<T>.runOnMainThreadReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())

    fun <T> Maybe<T>.runOnIOReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

    fun <T> Maybe<T>.runOnComputationReturnsOnComputation() =
            this
                    .observeOn(Schedulers.computation())
                    .subscribeOn(Schedulers.computation())

    // Completable

    fun Completable.runOnMainThreadReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())

    /**
     * Example: for Completable.fromCallable, the callable runs on an IO thread, and onComplete is
     * also delivered on an IO thread.
     */
    fun Completable.runOnIOReturnsOnIO() =
            this
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

    fun Completable.runOnComputationReturnsOnComputation() =
            this
                    .observeOn(Schedulers.computation())
                    .subscribeOn(Schedulers.computation())


}
