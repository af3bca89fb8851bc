package com.okta.authfoundation.client.kmp

/** The source of the current time for token validation. */
fun interface OidcClock {
    /** Seconds since the Unix epoch. */
    fun currentTimeEpochSecond(): Long
}
