/*
 * Wraps a Ktor HttpResponse and its already-read body bytes as an ApiResponse, reading each value
 * once when the object is built.
 */
package com.okta.authfoundation.api.http

import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.util.toMap

internal class KtorApiResponse internal constructor(
    response: HttpResponse,
    bodyBytes: ByteArray
) : ApiResponse {
    override val statusCode = response.status.value
    override val body = bodyBytes
    override val headers = response.headers.toMap()
    /**
     * A missing Content-Length header is reported as -1.
     */
    override val contentLength = response.contentLength() ?: -1L
    override val contentType = response.contentType()?.toString().orEmpty()
}
