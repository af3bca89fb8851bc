/*
 * Maps discovery JSON fields to endpoint URLs. issuer and token_endpoint have no default, so a
 * document without either fails to decode; every other endpoint is null when absent. withOverrides
 * builds a new instance in which each non-null override wins, and issuer is carried over as is.
 */
package com.okta.authfoundation.client.internal

import com.okta.authfoundation.client.OAuth2EndpointOverrides
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The endpoints of an authorization server, as discovered and then overridden.
 */
@Serializable
public class OAuth2Endpoints(
    @SerialName("issuer") public val issuer: String,
    @SerialName("authorization_endpoint") public val authorizationEndpoint: String? = null,
    @SerialName("token_endpoint") public val tokenEndpoint: String,
    @SerialName("userinfo_endpoint") public val userInfoEndpoint: String? = null,
    @SerialName("jwks_uri") public val jwksUri: String? = null,
    @SerialName("introspection_endpoint") public val introspectionEndpoint: String? = null,
    @SerialName("revocation_endpoint") public val revocationEndpoint: String? = null,
    @SerialName("end_session_endpoint") public val endSessionEndpoint: String? = null,
    @SerialName("device_authorization_endpoint") public val deviceAuthorizationEndpoint: String? = null,
) {
    /**
     * With only tokenEndpoint overridden, the token endpoint is the override and all others stay
     * as discovered. A null override keeps the discovered value, so an endpoint cannot be cleared
     * this way.
     */
    internal fun withOverrides(overrides: OAuth2EndpointOverrides): OAuth2Endpoints = OAuth2Endpoints(
        issuer = issuer,
        authorizationEndpoint = overrides.authorizationEndpoint ?: authorizationEndpoint,
        tokenEndpoint = overrides.tokenEndpoint ?: tokenEndpoint,
        userInfoEndpoint = overrides.userInfoEndpoint ?: userInfoEndpoint,
        jwksUri = overrides.jwksUri ?: jwksUri,
        introspectionEndpoint = overrides.introspectionEndpoint ?: introspectionEndpoint,
        revocationEndpoint = overrides.revocationEndpoint ?: revocationEndpoint,
        endSessionEndpoint = overrides.endSessionEndpoint ?: endSessionEndpoint,
        deviceAuthorizationEndpoint = overrides.deviceAuthorizationEndpoint ?: deviceAuthorizationEndpoint,
    )
}
