/*
 * Exercises OAuth2Client against the test server. Covered areas are endpoint discovery with
 * overrides and its caching, a new attempt after discovery fails, user info, refresh, revoke with
 * introspection, device authorization, JWKS caching and rate-limit handling. Every executor here
 * ends in a real Ktor executor. Some tests wrap it to count requests, redirect discovery or answer
 * with a fake 429. The tests check returned values, the error types and fields of failures, and
 * the events the client emits.
 */
package com.okta.authfoundation

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.ApiRequest
import com.okta.authfoundation.api.http.ApiResponse
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.okta.authfoundation.client.OAuth2ClientResult
import com.okta.authfoundation.client.OAuth2EndpointOverrides
import com.okta.authfoundation.client.RateLimitRetryConfig
import com.okta.authfoundation.client.events.TokenRefreshedEvent
import com.okta.authfoundation.client.events.TokenRevokedEvent
import com.okta.authfoundation.client.kmp.events.TokenCreatedEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive

class OAuth2ClientTest {
    /** Counts the requests whose url holds [path] and hands every request on to Ktor. */
    private class CountingExecutor(private val path: String) : ApiExecutor {
        /**
         * An AtomicInteger keeps the count correct if requests run on other threads.
         */
        val count = AtomicInteger()
        private val ktor = KtorHttpExecutor()
        override suspend fun execute(request: ApiRequest): Result<ApiResponse> {
            // This is a substring match, so every URL containing path is counted, whatever its
            // host or query.
            if (path in request.url()) count.incrementAndGet()
            return ktor.execute(request)
        }
    }

    @Test
    fun discoveryAppliesOverridesAndKeepsTheResult() = runBlocking {
        val executor = CountingExecutor("openid-configuration")
        // Only the user-info endpoint is overridden; the token endpoint still comes from the
        // discovery document.
        val client = testClient(apiExecutor = executor, overrides = OAuth2EndpointOverrides(userInfoEndpoint = "https://override/userinfo"))
        val endpoints = client.endpointsOrThrow()
        assertEquals("https://override/userinfo", endpoints.userInfoEndpoint)
        assertEquals("${server.issuerUrl}/v1/token", endpoints.tokenEndpoint)
        // After a successful discovery, endpointsOrNull returns the same endpoints, and the count
        // of 1 shows no second discovery request was made.
        assertEquals(endpoints, client.endpointsOrNull())
        assertEquals(1, executor.count.get())
    }

    @Test
    fun failedDiscoveryIsRetriedOnTheNextCall() = runBlocking {
        var listening = false
        val ktor = KtorHttpExecutor()
        val executor = object : ApiExecutor {
            override suspend fun execute(request: ApiRequest): Result<ApiResponse> =
                if (listening) ktor.execute(request) else ktor.execute(object : ApiRequest by request {
                    override fun url() = "http://127.0.0.1:1/.well-known/openid-configuration"
                })
        }
        val client = testClient(apiExecutor = executor)
        // Before any successful discovery, no endpoints are available.
        assertNull(client.endpointsOrNull())
        val failure = client.getUserInfo("token").exceptionOrNull()
        // A call that needs endpoints fails with OidcEndpointsNotAvailableException rather than an
        // HTTP error.
        assertIs<OAuth2ClientResult.Error.OidcEndpointsNotAvailableException>(failure)
        listening = true
        // The failed discovery is not kept, so this call discovers again, now through the real
        // server, and succeeds.
        assertEquals(server.issuerUrl, client.endpointsOrThrow().issuer)
    }

    @Test
    fun getUserInfo() = runBlocking {
        val client = testClient()
        val token = client.deviceToken().getOrThrow()
        val userInfo = client.getUserInfo(token.accessToken).getOrThrow()
        // The user info for the device token's access token carries sub "user-1".
        assertEquals("user-1", userInfo.claims["sub"]?.jsonPrimitive?.content)
        val failure = client.getUserInfo("unknown").exceptionOrNull()
        assertIs<OAuth2ClientResult.Error.HttpResponseException>(failure)
        // An unknown access token is rejected with status 401, and the server's error code is
        // parsed into the failure.
        assertEquals(401, failure.responseCode)
        assertEquals("invalid_token", failure.error)
    }

    @Test
    fun refreshTokenEmitsCreatedThenRefreshed() = runBlocking {
        val client = testClient()
        val token = client.deviceToken().getOrThrow()
        val refreshed = withEvents(client.events) { events ->
            val refreshed = client.refreshToken(token.refreshToken!!, mapOf("scope" to "openid", "refresh_token" to "ignored")).getOrThrow()
            // deviceToken emitted TokenCreatedEvent earlier, and the refresh emits
            // TokenCreatedEvent followed by TokenRefreshedEvent, in that order.
            assertEquals(listOf(TokenCreatedEvent::class, TokenRefreshedEvent::class), events.map { it::class })
            refreshed
        }
        assertTrue(refreshed.accessToken != token.accessToken)
    }

    @Test
    fun unknownRefreshTokenIsAFailureWithTheServersError() = runBlocking {
        val failure = testClient().refreshToken("unknown").exceptionOrNull()
        assertIs<OAuth2ClientResult.Error.HttpResponseException>(failure)
        assertEquals(400, failure.responseCode)
        assertEquals("invalid_grant", failure.error)
        assertTrue(failure.errorDescription != null)
    }

    @Test
    fun revokeThenIntrospectSaysInactive() = runBlocking {
        val client = testClient()
        val token = client.deviceToken().getOrThrow()
        // The refresh token introspects as active before revocation and as inactive afterwards.
        assertTrue(client.introspectToken("refresh_token", token.refreshToken!!).getOrThrow().active)
        withEvents(client.events) { events ->
            client.revokeToken(token.refreshToken!!).getOrThrow()
            // The revoke event carries the revoked token string exactly as it was passed.
            assertEquals(token.refreshToken, (events.single() as TokenRevokedEvent).token)
        }
        assertFalse(client.introspectToken("refresh_token", token.refreshToken!!).getOrThrow().active)
    }

    @Test
    fun deviceAuthorizationRequest() = runBlocking {
        // The form sends the client id and scope; the answer must contain non-empty device and
        // user codes and an http(s) verification URI.
        val info = testClient().deviceAuthorizationRequest(mapOf("client_id" to CLIENT_ID, "scope" to "openid")).getOrThrow()
        assertTrue(info.deviceCode.isNotEmpty() && info.userCode.isNotEmpty())
        assertTrue(info.verificationUri.startsWith("http"))
    }

    @Test
    fun jwksIsFetchedOnceAndKept() = runBlocking {
        val executor = CountingExecutor("/v1/keys")
        val client = testClient(apiExecutor = executor)
        val jwks = client.jwks().getOrThrow()
        // The test server publishes exactly one key, of type RSA.
        assertEquals("RSA", jwks.keys.single().kty)
        client.jwks().getOrThrow()
        // The second jwks call is served from the kept result, so the keys endpoint is requested
        // only once.
        assertEquals(1, executor.count.get())
    }

    @Test
    fun rateLimitedRequestIsRetriedOnlyWithTheCallback() = runBlocking {
        val tooManyOnce = object : ApiExecutor {
            val calls = AtomicInteger()
            val ktor = KtorHttpExecutor()
            override suspend fun execute(request: ApiRequest): Result<ApiResponse> =
                if ("device" in request.url() && calls.getAndIncrement() == 0) Result.success(object : ApiResponse {
                    override val statusCode = 429
                    override val body = ByteArray(0)
                    override val headers = mapOf("Retry-After" to listOf("0"))
                    override val contentLength = 0L
                    override val contentType = ""
                }) else ktor.execute(request)
        }
        val form = mapOf("client_id" to CLIENT_ID, "scope" to "openid")
        val failure = testClient(apiExecutor = tooManyOnce).deviceAuthorizationRequest(form).exceptionOrNull()
        // Without a retry callback, the 429 becomes a RateLimitException carrying the Retry-After
        // value of 0.
        assertIs<OAuth2ClientResult.Error.RateLimitException>(failure)
        assertEquals(0L, failure.retryAfterSeconds)

        // Resetting the counter makes the second client's first device request receive the 429 as
        // well.
        tooManyOnce.calls.set(0)
        val retrying = testClient(apiExecutor = tooManyOnce, retry = { RateLimitRetryConfig(maxRetries = 1, minDelaySeconds = 0) })
        assertTrue(retrying.deviceAuthorizationRequest(form).isSuccess)
        // maxRetries of 1 with no delay gives one retry, so the device request is sent twice in
        // total.
        assertEquals(2, tooManyOnce.calls.get())
    }
}
