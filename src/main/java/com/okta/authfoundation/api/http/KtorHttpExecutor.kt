/*
 * Turns an ApiRequest into a Ktor request, sends it through the held HttpClient and returns the
 * fully read response inside a Result. Method, URL, query, headers and, for form or body requests,
 * content type and payload go onto an HttpRequestBuilder, which an HttpStatement then executes.
 * Any throwable raised along the way becomes Result.failure rather than escaping the call.
 */
package com.okta.authfoundation.api.http

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.utils.EmptyContent
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.takeFrom
import io.ktor.util.appendAll
import io.ktor.util.reflect.typeInfo

/**
 * Whole-request limit, applied by the HttpTimeout plugin in getHttpClientEngine.
 */
const val REQUEST_TIMEOUT_MILLIS: Long = 15_000L

/**
 * Connection-setup limit, applied by the same plugin.
 */
const val CONNECT_TIMEOUT_MILLIS: Long = 10_000L

class KtorHttpExecutor(
    val httpClient: HttpClient = getHttpClientEngine()
) : ApiExecutor {
    override suspend fun execute(
        request: ApiRequest
    ): Result<ApiResponse> {
        return try {
            val ktorRequestBuilder = HttpRequestBuilder().apply {
                // The method enum's name is parsed as the HTTP verb, for example GET.
                method = HttpMethod.parse(request.method().name)
                url {
                    takeFrom(request.url())
                    // Query entries are appended after takeFrom, so they add to any query already
                    // in the URL rather than replacing it.
                    request.query()?.forEach {
                        parameters.append(it.key, it.value)
                    }
                }
                headers.appendAll(request.headers())

                // Form requests are checked first, so a request that is both ApiFormRequest and
                // ApiRequestBody is sent as a form.
                if (request is ApiFormRequest) {
                    contentType(ContentType.parse(request.contentType()))
                    val formParameters = ParametersBuilder()
                    formParameters.appendAll(request.formParameters())
                    // FormDataContent encodes the built parameters as the request payload.
                    body = FormDataContent(formParameters.build())
                    bodyType = null
                } else if (request is ApiRequestBody) {
                    contentType(ContentType.parse(request.contentType()))
                    // Content type is set before the body branch, so it is sent even when the body
                    // is null.
                    when (val requestBody = request.body()) {
                        is OutgoingContent -> {
                            body = requestBody
                            bodyType = null
                        }
                        null -> {
                            // A null body becomes EmptyContent, so the request is sent with no
                            // payload.
                            body = EmptyContent
                            bodyType = null
                        }
                        else -> {
                            body = requestBody
                            bodyType = typeInfo<ByteArray>()
                        }
                    }
                }
            }

            val statement = HttpStatement(ktorRequestBuilder, httpClient)
            val httpResponse: HttpResponse = statement.execute()
            // The whole body is read into memory before wrapping it in KtorApiResponse.
            val bodyBytes: ByteArray = httpResponse.bodyAsBytes()
            Result.success(KtorApiResponse(httpResponse, bodyBytes))
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }
}
