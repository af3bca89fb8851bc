package com.okta.authfoundation.client

/**
 * Provides overrides for endpoints which should be used instead of deriving them from
 * `.well-known/openid-configuration`.
 *
 * @property authorizationEndpoint The endpoint which is called to start an Authorization Code flow.
 * @property tokenEndpoint The endpoint which is called to redeem a code for the access & id tokens.
 * @property userInfoEndpoint The endpoint which is called to get information for the current user.
 * @property jwksUri The endpoint which is called to get the public signing keys used by the authorization
 * server.
 * @property introspectionEndpoint The endpoint which is called to validate an access or refresh token.
 * @property revocationEndpoint The endpoint which is called to revoke an access or refresh token.
 * @property endSessionEndpoint The endpoint which is called to end the interactive session between
 * a user and the authorization server.
 * @property deviceAuthorizationEndpoint The endpoint to request device authorization flow.
 */
public class OAuth2EndpointOverrides(
    public val authorizationEndpoint: String? = null,
    public val tokenEndpoint: String? = null,
    public val userInfoEndpoint: String? = null,
    public val jwksUri: String? = null,
    public val introspectionEndpoint: String? = null,
    public val revocationEndpoint: String? = null,
    public val endSessionEndpoint: String? = null,
    public val deviceAuthorizationEndpoint: String? = null,
)
