package com.okta.authfoundation.client

/**
 * All relevant information from a Token request.
 */
public interface TokenInfo {
    /**
     * The unique identifier of this token.
     */
    public val id: String

    /**
     * The clientId that was used to acquire this token.
     */
    public val clientId: String

    /**
     * The IssuerUrl of the Authorization Server that generated this token.
     */
    public val issuerUrl: String

    /**
     * The token_type of this token (eg. MAC, Bearer, or so on).
     */
    public val tokenType: String

    /**
     * The number of seconds until the access_token on this token expires.
     */
    public val expiresIn: Int

    /**
     * The access_token on this token.
     */
    public val accessToken: String

    /**
     * The optional scope parameter that was sent in the original Token request.
     */
    public val scope: String?

    /**
     * The refresh_token on this token if present. This will be null if it was not present in the
     * Token request.
     */
    public val refreshToken: String?

    /**
     * The id_token on this token if present. This will be null if it was not present in the Token
     * request.
     */
    public val idToken: String?

    /**
     * The device_secret on this token if present. This will be null if it was not present in the
     * Token request.
     */
    public val deviceSecret: String?

    /**
     * The issued_token_type on this token if present. This will be null if it was not present in
     * the Token request.
     */
    public val issuedTokenType: String?
}
