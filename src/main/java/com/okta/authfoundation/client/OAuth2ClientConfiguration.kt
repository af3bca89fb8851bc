package com.okta.authfoundation.client

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.okta.authfoundation.client.kmp.AccessTokenValidator
import com.okta.authfoundation.client.kmp.DefaultAccessTokenValidator
import com.okta.authfoundation.client.kmp.DefaultDeviceSecretValidator
import com.okta.authfoundation.client.kmp.DefaultIdTokenValidator
import com.okta.authfoundation.client.kmp.DeviceSecretValidator
import com.okta.authfoundation.client.kmp.IdTokenValidator
import com.okta.authfoundation.client.kmp.OidcClock
import kotlinx.serialization.json.Json

/**
 * The settings of an OAuth2Client.
 *
 * @param issuerUrl the authorization server; discovery reads `<issuerUrl>/.well-known/openid-configuration`.
 * @param rateLimitRetryCallback given the retry count, how to retry a 429 answer; null means no retry.
 * @param endpointOverrides endpoints used instead of the discovered ones.
 */
public class OAuth2ClientConfiguration(
    public val issuerUrl: String,
    public val clientId: String,
    public val json: Json = Json { ignoreUnknownKeys = true },
    public val apiExecutor: ApiExecutor = KtorHttpExecutor(),
    public val clock: OidcClock = OidcClock { System.currentTimeMillis() / 1000 },
    public val idTokenValidator: IdTokenValidator = DefaultIdTokenValidator(),
    public val accessTokenValidator: AccessTokenValidator = DefaultAccessTokenValidator(),
    public val deviceSecretValidator: DeviceSecretValidator = DefaultDeviceSecretValidator(),
    public val rateLimitRetryCallback: ((retryCount: Int) -> RateLimitRetryConfig?)? = null,
    public val endpointOverrides: OAuth2EndpointOverrides = OAuth2EndpointOverrides(),
)
