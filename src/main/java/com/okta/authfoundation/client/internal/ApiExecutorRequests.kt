/*
 * Builds GET and form-POST requests and runs each through perform, which maps transport failures,
 * 2xx, 429 and other statuses onto OAuth2ClientResult. The JSON variants send Accept:
 * application/json and decode the body with the given serializer. performFormPost sends no extra
 * header and ignores the body. Only a 429 answer emits an event, and the default emitter does
 * nothing.
 */
package com.okta.authfoundation.client.internal

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.ApiFormRequest
import com.okta.authfoundation.api.http.ApiRequest
import com.okta.authfoundation.api.http.ApiRequestMethod
import com.okta.authfoundation.api.http.ApiResponse
import com.okta.authfoundation.client.OAuth2ClientResult
import com.okta.authfoundation.client.events.RateLimitExceededEvent
import com.okta.authfoundation.events.Event
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Default headers for the JSON calls; the plain form post passes an empty map instead.
 */
private val jsonAccept = mapOf("Accept" to listOf("application/json"))

internal suspend fun <T> ApiExecutor.performJsonGetRequest(
    json: Json,
    url: String,
    serializer: DeserializationStrategy<T>,
    headers: Map<String, List<String>> = jsonAccept,
    eventEmitter: (Event) -> Unit = {},
): OAuth2ClientResult<T> {
    val request = object : ApiRequest {
        override fun method() = ApiRequestMethod.GET
        override fun url() = url
        override fun headers() = headers
    }
    // A body that does not decode becomes an Error through perform's try.
    return perform(request, eventEmitter) { json.decodeFromString(serializer, it.body.decodeToString()) }
}

internal suspend fun <T> ApiExecutor.performJsonFormPost(
    json: Json,
    url: String,
    formParams: Map<String, String>,
    serializer: DeserializationStrategy<T>,
    eventEmitter: (Event) -> Unit = {},
): OAuth2ClientResult<T> = perform(formRequest(url, formParams, jsonAccept), eventEmitter) {
    json.decodeFromString(serializer, it.body.decodeToString())
}

internal suspend fun ApiExecutor.performFormPost(
    url: String,
    formParams: Map<String, String>,
    eventEmitter: (Event) -> Unit = {},
): OAuth2ClientResult<Unit> = perform(formRequest(url, formParams, emptyMap()), eventEmitter) {}

private fun formRequest(url: String, formParams: Map<String, String>, headers: Map<String, List<String>>) =
    object : ApiFormRequest {
        override fun method() = ApiRequestMethod.POST
        override fun url() = url
        override fun headers() = headers
        // Each form value becomes a one-element list; a Map key cannot repeat, so no parameter has
        // two values.
        override fun formParameters() = formParams.mapValues { listOf(it.value) }
    }

/**
 * A 2xx answer is parsed by [parse]; 429 is a RateLimitException, also emitted as an event; any
 * other answer is an HttpResponseException with the OAuth error of its JSON body, if any.
 */
private suspend fun <T> ApiExecutor.perform(
    request: ApiRequest,
    eventEmitter: (Event) -> Unit,
    parse: (ApiResponse) -> T,
): OAuth2ClientResult<T> {
    // The return leaves the whole function; a Throwable that is not an Exception is wrapped so it
    // fits Error.
    val response = execute(request).getOrElse {
        return OAuth2ClientResult.Error(it as? Exception ?: Exception(it))
    }
    // A 204 from performFormPost reaches parse, which ignores the body and gives Success(Unit).
    return when (response.statusCode) {
        in 200..299 -> try {
            OAuth2ClientResult.Success(parse(response))
        } catch (e: Exception) {
            OAuth2ClientResult.Error(e)
        }
        429 -> {
            // The header name matches in any case and only its first value counts: "120" gives
            // 120, while a blank or a date gives null.
            val retryAfter = response.headers.entries
                .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                ?.value?.firstOrNull()?.trim()?.toLongOrNull()
            eventEmitter(RateLimitExceededEvent(request.url(), retryAfter))
            OAuth2ClientResult.Error(OAuth2ClientResult.Error.RateLimitException(retryAfter))
        }
        else -> {
            // Uses the default Json, not the caller's. A body that is not a JSON object leaves
            // error and error_description null, so a 500 reads "HTTP Error: status code - 500".
            val body = runCatching { Json.parseToJsonElement(response.body.decodeToString()) as JsonObject }.getOrNull()
            OAuth2ClientResult.Error(
                OAuth2ClientResult.Error.HttpResponseException(
                    response.statusCode,
                    body?.get("error")?.jsonPrimitive?.contentOrNull,
                    body?.get("error_description")?.jsonPrimitive?.contentOrNull,
                )
            )
        }
    }
}
