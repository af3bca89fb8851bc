package com.okta.authfoundation.client

/**
 * The outcome of a call to the authorization server.
 */
public sealed class OAuth2ClientResult<T> {
    public class Success<T>(public val result: T) : OAuth2ClientResult<T>()

    public class Error<T>(public val exception: Exception) : OAuth2ClientResult<T>() {
        /** Discovery failed with [cause], or the server has no such endpoint. */
        public class OidcEndpointsNotAvailableException(cause: Exception? = null) :
            Exception("OIDC Endpoints not available.", cause)

        /** The server answered 429; [retryAfterSeconds] is its Retry-After header, if any. */
        public class RateLimitException(public val retryAfterSeconds: Long?) :
            Exception("Rate limit exceeded.")

        /** Any other answer that is not 2xx, with the server's OAuth error, if it gave one. */
        public class HttpResponseException(
            public val responseCode: Int,
            public val error: String?,
            public val errorDescription: String?,
        ) : Exception(errorDescription ?: error ?: "HTTP Error: status code - $responseCode")
    }
}
