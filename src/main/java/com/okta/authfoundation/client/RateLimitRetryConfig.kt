package com.okta.authfoundation.client

/**
 * How a request answered with 429 is retried: at most [maxRetries] times, each after the server's
 * Retry-After or [minDelaySeconds], whichever is longer.
 */
public class RateLimitRetryConfig(
    public val maxRetries: Int,
    public val minDelaySeconds: Long,
)
