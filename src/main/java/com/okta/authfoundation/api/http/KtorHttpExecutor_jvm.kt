/*
 * Builds the default HttpClient on the CIO engine, with request and connect timeouts from the
 * shared constants, plus cookie storage and response caching plugins.
 */
package com.okta.authfoundation.api.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.cookies.HttpCookies

internal fun getHttpClientEngine(): HttpClient {
    return HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
        }
        install(HttpCookies)
        install(HttpCache)
    }
}
