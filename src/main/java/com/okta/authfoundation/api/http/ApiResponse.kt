/*
 * Holds one HTTP answer's status, raw body bytes and headers.
 */
package com.okta.authfoundation.api.http

public interface ApiResponse {
    public val statusCode: Int
    public val body: ByteArray
    public val headers: Map<String, List<String>>
    public val contentLength: Long
    public val contentType: String
}
