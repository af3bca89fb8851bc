package com.okta.authfoundation.client.kmp

import com.okta.authfoundation.InternalAuthFoundationApi
import com.okta.authfoundation.claims.DefaultClaimsProvider
import com.okta.authfoundation.client.OAuth2ClientConfiguration
import com.okta.authfoundation.client.OAuth2ClientResult
import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.client.dto.DeviceAuthorizationInfo
import com.okta.authfoundation.client.dto.IntrospectInfo
import com.okta.authfoundation.client.dto.OidcUserInfo
import com.okta.authfoundation.client.events.TokenRefreshedEvent
import com.okta.authfoundation.client.events.TokenRevokedEvent
import com.okta.authfoundation.client.internal.EndpointDiscovery
import com.okta.authfoundation.client.internal.OAuth2Endpoints
import com.okta.authfoundation.client.internal.OAuth2TokenResponse
import com.okta.authfoundation.client.internal.SerializableDeviceAuthorizationResponse
import com.okta.authfoundation.client.internal.performFormPost
import com.okta.authfoundation.client.internal.performJsonFormPost
import com.okta.authfoundation.client.internal.performJsonGetRequest
import com.okta.authfoundation.client.kmp.events.TokenCreatedEvent
import com.okta.authfoundation.events.Event
import com.okta.authfoundation.jwt.Jwks
import com.okta.authfoundation.jwt.JwtParser
import com.okta.authfoundation.jwt.SerializableJwks
import com.okta.authfoundation.util.CoalescingOrchestrator
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject

/**
 * Client for communicating with an authorization server.
 */
class OAuth2Client(
    val configuration: OAuth2ClientConfiguration,
    internal val endpointsOrchestrator: CoalescingOrchestrator<OAuth2ClientResult<OAuth2Endpoints>>,
) {
    /**
     * Zero replay, a 64-slot buffer and DROP_OLDEST mean tryEmit never suspends and always
     * succeeds. Events emitted while nobody collects are lost, and a slow collector loses the
     * oldest pending events first.
     */
    private val _events = MutableSharedFlow<Event>(replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /**
     * The second lambda accepts only successful fetches, so a failed JWKS fetch is never the
     * result it accepts.
     */
    private val jwksOrchestrator = CoalescingOrchestrator(
        { fetchJwks() },
        { it.isSuccess },
    )

    /**
     * Requests the user info for the identity of the provided access token.
     *
     * @param accessToken a valid access token.
     * @return a [Result] object that will either have an [OidcUserInfo], or an exception
     * describing the error.
     */
    suspend fun getUserInfo(
        accessToken: String,
    ): Result<OidcUserInfo> = runCatching {
        // This throws when discovery failed, or when the server advertises no userinfo endpoint.
        val userInfoEndpoint = endpointsOrThrow().userInfoEndpoint
            ?: throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException()
        // Only the HTTP call is retried; endpoint discovery above is not repeated.
        val result = withRateLimitRetry {
            configuration.apiExecutor.performJsonGetRequest(
                json = configuration.json,
                url = userInfoEndpoint,
                serializer = JsonObject.serializer(),
                headers = mapOf(
                    "Accept" to listOf("application/json"),
                    "Authorization" to listOf("Bearer $accessToken"),
                ),
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        // The Error branch rethrows inside runCatching, turning server and network errors into a
        // failed Result.
        when (result) {
            is OAuth2ClientResult.Success -> {
                val claimsProvider = DefaultClaimsProvider(result.result, configuration.json)
                OidcUserInfo(claimsProvider)
            }
            is OAuth2ClientResult.Error -> throw result.exception
        }
    }

    /**
     * Refreshes a [TokenInfo] using the provided refresh token, creating a new [TokenInfo].
     *
     * @param refreshToken a refresh token.
     * @return a [Result] object that will either have the new [TokenInfo], or an exception:
     * describing the error.
     */
    suspend fun refreshToken(
        refreshToken: String,
    ): Result<TokenInfo> = refreshToken(refreshToken, emptyMap())

    /**
     * Refreshes a [TokenInfo] using the provided refresh token, creating a new [TokenInfo].
     *
     * @param refreshToken a refresh token.
     * @param extraRequestParameters extra form parameters to add to the request; reserved keys are ignored.
     * @return a [Result] object that will either have the new [TokenInfo], or an exception:
     * describing the error.
     */
    suspend fun refreshToken(
        refreshToken: String,
        extraRequestParameters: Map<String, String>,
    ): Result<TokenInfo> = runCatching {
        // These keys are set by the client and cannot be overridden through
        // extraRequestParameters; matching extra keys are silently dropped.
        val reserved = setOf("grant_type", "client_id", "refresh_token")
        val formParams = buildMap {
            put("client_id", configuration.clientId)
            put("grant_type", "refresh_token")
            put("refresh_token", refreshToken)
            for ((key, value) in extraRequestParameters) {
                if (key !in reserved) put(key, value)
            }
        }
        // getOrThrow rethrows inside runCatching, so no refresh event is emitted on failure.
        val tokenInfo = tokenRequest(formParams).getOrThrow()
        // tokenRequest has already emitted TokenCreatedEvent, so a refresh emits TokenCreatedEvent
        // first and then TokenRefreshedEvent.
        _events.tryEmit(TokenRefreshedEvent(tokenInfo))
        tokenInfo
    }

    /**
     * Revokes the provided refresh or access token.
     *
     * @param token a refresh or access token to be revoked.
     * @return a [Result] that can indicate success, or describe an error.
     */
    suspend fun revokeToken(
        token: String,
    ): Result<Unit> = runCatching {
        val revocationEndpoint = endpointsOrThrow().revocationEndpoint
            ?: throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException()
        val formParams = mapOf(
            "client_id" to configuration.clientId,
            "token" to token,
        )
        val result = withRateLimitRetry {
            configuration.apiExecutor.performFormPost(
                url = revocationEndpoint,
                formParams = formParams,
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        // TokenRevokedEvent carries the raw token and is emitted only after a successful response.
        when (result) {
            is OAuth2ClientResult.Success -> _events.tryEmit(TokenRevokedEvent(token))
            is OAuth2ClientResult.Error -> throw result.exception
        }
    }

    /**
     * Introspect a token.
     *
     * @param token token to be introspected.
     * @return a [Result] that will be successful if the call succeeded. If the call is successful
     * then the [IntrospectInfo] will be the result from the server. If the [Result] is a failure,
     * then an error occurred while performing the network request or generating the request.
     */
    suspend fun introspectToken(
        tokenTypeHint: String,
        token: String,
    ): Result<IntrospectInfo> = runCatching {
        val introspectionEndpoint = endpointsOrThrow().introspectionEndpoint
            ?: throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException()
        val formParams = mapOf(
            "client_id" to configuration.clientId,
            "token" to token,
            "token_type_hint" to tokenTypeHint,
        )
        val result = withRateLimitRetry {
            configuration.apiExecutor.performJsonFormPost(
                json = configuration.json,
                url = introspectionEndpoint,
                formParams = formParams,
                serializer = JsonObject.serializer(),
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        when (result) {
            is OAuth2ClientResult.Success -> IntrospectInfo.fromJsonObject(result.result, configuration.json)
            is OAuth2ClientResult.Error -> throw result.exception
        }
    }

    /**
     *
     * Perform device authorization request.
     * @param formParams form parameters for POSTing to the device authorization endpoint.
     * @return a [Result] with a [DeviceAuthorizationInfo] containing the server response for the authorize request.
     */
    suspend fun deviceAuthorizationRequest(
        formParams: Map<String, String>,
    ): Result<DeviceAuthorizationInfo> = runCatching {
        val deviceAuthorizationEndpoint = endpointsOrThrow().deviceAuthorizationEndpoint
            ?: throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException()
        val result = withRateLimitRetry {
            configuration.apiExecutor.performJsonFormPost(
                json = configuration.json,
                url = deviceAuthorizationEndpoint,
                formParams = formParams,
                serializer = SerializableDeviceAuthorizationResponse.serializer(),
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        when (result) {
            is OAuth2ClientResult.Success -> result.result.toDeviceAuthorizationInfo()
            is OAuth2ClientResult.Error -> throw result.exception
        }
    }

    /**
     * Retrieve the JWKS keys for a JWT verification. This will respond with a cached version of the
     * JWKS keys on subsequent calls, but may request the server if no cache is available.
     */
    suspend fun jwks(): Result<Jwks> = jwksOrchestrator.get()

    /**
     * Discovery failure is folded into null, and its exception is discarded.
     */
    @InternalAuthFoundationApi
    suspend fun endpointsOrNull(): OAuth2Endpoints? = when (val result = endpointsOrchestrator.get()) {
        is OAuth2ClientResult.Error -> null
        is OAuth2ClientResult.Success -> result.result
    }

    /**
     * This wraps the discovery error as the cause. The throws that follow each lookup for a
     * missing optional endpoint carry no cause.
     */
    @InternalAuthFoundationApi
    suspend fun endpointsOrThrow(): OAuth2Endpoints = when (val result = endpointsOrchestrator.get()) {
        is OAuth2ClientResult.Error -> throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException(result.exception)
        is OAuth2ClientResult.Success -> result.result
    }

    /**
     * A successful Result means the response parsed and every check in processTokenResponse
     * passed.
     */
    @InternalAuthFoundationApi
    suspend fun tokenRequest(
        formParams: Map<String, String>,
        nonce: String? = null,
        maxAge: Int? = null,
    ): Result<TokenInfo> = runCatching {
        val endpoints = endpointsOrThrow()
        val result = withRateLimitRetry {
            configuration.apiExecutor.performJsonFormPost(
                json = configuration.json,
                url = endpoints.tokenEndpoint,
                formParams = formParams,
                serializer = OAuth2TokenResponse.serializer(),
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        val tokenInfo = when (result) {
            is OAuth2ClientResult.Success -> result.result.toTokenInfo(configuration.clientId, configuration.issuerUrl)
            is OAuth2ClientResult.Error -> throw result.exception
        }
        // nonce and maxAge reach the ID token validator only through this call. Callers that omit
        // them get no nonce or max_age check from these arguments.
        processTokenResponse(tokenInfo, nonce, maxAge)
        tokenInfo
    }

    // ID token validation. Emits a TokenCreatedEvent only if the token passes the following:
    //      - Validates the signature of the id token.
    //      - Validates the claims of the id token.
    //      - Validates the claims of the access token.
    //      - Validates the device secret.
    private suspend fun processTokenResponse(
        tokenInfo: TokenInfo,
        nonce: String? = null,
        maxAge: Int? = null,
    ) {
        // With no ID token, every check below is skipped and TokenCreatedEvent is still emitted.
        tokenInfo.idToken?.let { idTokenStr ->
            val parser = JwtParser(configuration.json, Dispatchers.Default)
            val jwt = parser.parse(idTokenStr)
            // Steps run in order: claims, then signature, then access token, then device secret.
            // The first failure throws, skips the event, and becomes a failed Result in
            // tokenRequest's runCatching.
            configuration.idTokenValidator.validate(
                configuration.issuerUrl,
                configuration.clientId,
                jwt,
                configuration.clock,
                IdTokenValidator.Parameters(nonce, maxAge)
            )
            // If the cached JWKS is unavailable or doesn't verify the signature, re-check against freshly fetched keys.
            if (jwks().getOrNull()?.let { jwt.hasValidSignature(it) } != true) {
                // This calls fetchJwks directly, bypassing the orchestrator, so rotated keys are
                // fetched even when the cached set is stale. The fresh set is not written back
                // into jwksOrchestrator.
                if (fetchJwks().getOrNull()?.let { jwt.hasValidSignature(it) } != true) {
                    throw IdTokenValidator.Error("Invalid JWT signature.", "invalid_jwt_signature")
                }
            }
            configuration.accessTokenValidator.validate(tokenInfo.accessToken, jwt)
            tokenInfo.deviceSecret?.let { deviceSecret ->
                configuration.deviceSecretValidator.validate(deviceSecret, jwt)
            }
        }
        // This is reached only when every check above passed or there was no ID token.
        _events.tryEmit(TokenCreatedEvent(tokenInfo))
    }

    private suspend fun fetchJwks(): Result<Jwks> = runCatching {
        val jwksUri = endpointsOrThrow().jwksUri
            ?: throw OAuth2ClientResult.Error.OidcEndpointsNotAvailableException()
        // Generate final uri. If there are no query params, add the client_id
        // as the query param. If there are other query params, append the client_id to
        // the list of query params.
        val url = if (jwksUri.contains("?")) {
            "$jwksUri&client_id=${configuration.clientId}"
        } else {
            "$jwksUri?client_id=${configuration.clientId}"
        }
        val result = withRateLimitRetry {
            configuration.apiExecutor.performJsonGetRequest(
                json = configuration.json,
                url = url,
                serializer = SerializableJwks.serializer(),
                eventEmitter = { _events.tryEmit(it) },
            )
        }
        when (result) {
            is OAuth2ClientResult.Success -> result.result.toJwks()
            is OAuth2ClientResult.Error -> throw result.exception
        }
    }

    /**
     * Retries only when the block returns a RateLimitException error, and only while a
     * rateLimitRetryCallback is configured. Any other result is returned at once.
     */
    private suspend fun <T> withRateLimitRetry(
        block: suspend () -> OAuth2ClientResult<T>,
    ): OAuth2ClientResult<T> {
        // With no callback, the request runs exactly once.
        val callback = configuration.rateLimitRetryCallback ?: return block()
        var retryCount = 0
        while (true) {
            val result = block()
            val rateLimit = (result as? OAuth2ClientResult.Error)
                ?.exception as? OAuth2ClientResult.Error.RateLimitException
                ?: return result
            // The callback is asked again on every retry with the current count, starting at 0, so
            // the policy may change per attempt. Returning null stops retrying and returns the
            // rate-limit error.
            val config = callback(retryCount) ?: return result
            // maxRetries counts retries, not attempts. With maxRetries = 2 the block runs 3 times:
            // retryCount goes 0, 1, 2 and stops at 2.
            if (retryCount >= config.maxRetries) {
                return result
            }
            // This waits for the server's retry-after or the configured minimum, whichever is
            // longer. Retry-after 5 with a minimum of 2 waits 5 s. No retry-after with a minimum
            // of 2 waits 2 s.
            val retryAfterSeconds = maxOf(rateLimit.retryAfterSeconds ?: 0L, config.minDelaySeconds)
            delay(retryAfterSeconds.toDuration(DurationUnit.SECONDS))
            retryCount++
        }
    }

    companion object {
        /**
         * Creates an instance of [OAuth2Client] from a provided [OAuth2ClientConfiguration].
         *
         * @param configuration a representation of the client configuration for a particular Okta client.
         * @return a new instance of an [OAuth2Client]
         */
        fun createFromConfiguration(
            configuration: OAuth2ClientConfiguration,
        ): OAuth2Client {
            // One EndpointDiscovery is shared by every discovery the orchestrator runs for this
            // client. Its predicate accepts only Success results.
            val endpointDiscovery = EndpointDiscovery(configuration)
            return OAuth2Client(
                configuration,
                CoalescingOrchestrator(
                    { endpointDiscovery.discoverEndpoints() },
                    { it is OAuth2ClientResult.Success },
                ),
            )
        }
    }
}
