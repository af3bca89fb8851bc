/*
 * Builds the fixtures the credential tests share: one server started on first use, a client
 * factory aimed at it, a device-grant helper that yields tokens, and an event recorder. The issuer
 * default in testClient reads server, so creating the first client with defaults starts the
 * server, and deviceToken then sends its two requests to that same server in order.
 */
package com.okta.authfoundation

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.okta.authfoundation.client.OAuth2ClientConfiguration
import com.okta.authfoundation.client.OAuth2EndpointOverrides
import com.okta.authfoundation.client.RateLimitRetryConfig
import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.client.kmp.OidcClock
import com.okta.authfoundation.events.Event
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import stubs.AuthorizationServerStandIn

internal const val CLIENT_ID = "test-client"

/** One authorization server stand-in on a free loopback port for the whole test run. */
internal val server: AuthorizationServerStandIn by lazy { AuthorizationServerStandIn(0).start() }

/**
 * The clock default gives whole epoch seconds. A null retry leaves the client without a rate-limit
 * retry callback.
 */
internal fun testClient(
    issuerUrl: String = server.issuerUrl,
    apiExecutor: ApiExecutor = KtorHttpExecutor(),
    clock: OidcClock = OidcClock { System.currentTimeMillis() / 1000 },
    overrides: OAuth2EndpointOverrides = OAuth2EndpointOverrides(),
    retry: ((Int) -> RateLimitRetryConfig?)? = null,
): OAuth2Client = OAuth2Client.createFromConfiguration(
    OAuth2ClientConfiguration(
        issuerUrl, CLIENT_ID, apiExecutor = apiExecutor, clock = clock,
        rateLimitRetryCallback = retry, endpointOverrides = overrides,
    )
)

/** The device authorization grant, approved at once by the stand-in. */
internal suspend fun OAuth2Client.deviceToken(
    scope: String = "openid offline_access device_sso",
    nonce: String? = null,
    maxAge: Int? = null,
): Result<TokenInfo> {
    // No polling follows, because the server approves each device code at once. getOrThrow makes a
    // failed device request throw here rather than come back as a Result.
    val device = deviceAuthorizationRequest(mapOf("client_id" to CLIENT_ID, "scope" to scope)).getOrThrow()
    val form = mapOf(
        "client_id" to CLIENT_ID,
        "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
        "device_code" to device.deviceCode,
    )
    return tokenRequest(form, nonce, maxAge)
}

/** Runs [block] while the events of [flow] are recorded. */
internal suspend fun <T> withEvents(flow: Flow<Event>, block: suspend (List<Event>) -> T): T = coroutineScope {
    val events = CopyOnWriteArrayList<Event>()
    // On Unconfined, launch runs the collector at once, up to its first suspension, so it is
    // already subscribed when block starts. Events that a hot flow emits early are therefore not
    // missed.
    val job = launch(Dispatchers.Unconfined) { flow.collect { events += it } }
    try {
        block(events)
    } finally {
        // coroutineScope waits for its children, so without this cancel a collector of a flow that
        // never ends would keep the call from returning.
        job.cancel()
    }
}
