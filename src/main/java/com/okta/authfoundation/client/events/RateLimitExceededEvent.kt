package com.okta.authfoundation.client.events

import com.okta.authfoundation.events.Event

/** [url] answered 429; [retryAfterSeconds] is its Retry-After, if any. */
public class RateLimitExceededEvent(public val url: String, public val retryAfterSeconds: Long?) : Event
