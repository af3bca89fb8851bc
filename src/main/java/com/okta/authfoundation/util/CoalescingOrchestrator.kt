package com.okta.authfoundation.util

import com.okta.authfoundation.InternalAuthFoundationApi
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs [factory] for [get]: callers that come while a call runs share it, and a result that
 * [keepDataPredicate] accepts is kept for every later call; a rejected one is not.
 */
@InternalAuthFoundationApi
public class CoalescingOrchestrator<T>(
    private val factory: suspend () -> T,
    private val keepDataPredicate: (T) -> Boolean,
) {
    private class Kept<T>(val value: T)

    private var kept: Kept<T>? = null
    private var inFlight: CompletableDeferred<T>? = null

    public suspend fun get(): T {
        var owner = false
        val deferred = synchronized(this) {
            kept?.let { return it.value }
            inFlight ?: CompletableDeferred<T>().also {
                inFlight = it
                owner = true
            }
        }
        if (!owner) return deferred.await()
        try {
            val result = factory()
            synchronized(this) {
                if (keepDataPredicate(result)) kept = Kept(result)
                inFlight = null
            }
            deferred.complete(result)
            return result
        } catch (e: Throwable) {
            synchronized(this) { inFlight = null }
            deferred.completeExceptionally(e)
            throw e
        }
    }
}
