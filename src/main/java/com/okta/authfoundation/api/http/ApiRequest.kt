package com.okta.authfoundation.api.http

public enum class ApiRequestMethod {
    GET,
    POST,
}

public interface ApiRequest {
    public fun method(): ApiRequestMethod

    public fun url(): String

    /** Added to any query that [url] has already. */
    public fun query(): Map<String, String>? = null

    public fun headers(): Map<String, List<String>> = emptyMap()
}

/**
 * A request whose body is the url-encoded [formParameters].
 */
public interface ApiFormRequest : ApiRequest {
    public fun contentType(): String = "application/x-www-form-urlencoded"

    public fun formParameters(): Map<String, List<String>>
}

/**
 * A request with a raw [body]: a ByteArray, a String, an OutgoingContent, or null for none.
 */
public interface ApiRequestBody : ApiRequest {
    public fun contentType(): String

    public fun body(): Any?
}
