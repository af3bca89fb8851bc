package com.okta.authfoundation.client.jvm

/**
 * A result for Java callers: [Success] or [Error], never thrown.
 */
public sealed class AuthFoundationResult<out T> {
    public data class Success<out T>(val result: T) : AuthFoundationResult<T>()

    public data class Error(val exception: Throwable) : AuthFoundationResult<Nothing>()

    public companion object {
        /** A null success, such as an id that is not stored, stays a null result for Java callers. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        public fun <T> fromKotlinResult(result: Result<T?>): AuthFoundationResult<T> =
            result.fold({ Success(it as T) }, { Error(it) })
    }
}
