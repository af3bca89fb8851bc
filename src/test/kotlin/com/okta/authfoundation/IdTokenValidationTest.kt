/*
 * Checks that device-token responses are validated before a token is handed out. A valid response
 * returns a token and emits a single TokenCreatedEvent. Each broken rule makes the call fail
 * without emitting that event. Broken cases come from changed client settings, a clock moved
 * ahead, nonce or maxAge request parameters, or an executor that rewrites the token endpoint's
 * JSON answer before the client sees it.
 */
package com.okta.authfoundation

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.ApiRequest
import com.okta.authfoundation.api.http.ApiResponse
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.okta.authfoundation.client.kmp.AccessTokenValidator
import com.okta.authfoundation.client.kmp.DefaultIdTokenValidator
import com.okta.authfoundation.client.kmp.DeviceSecretValidator
import com.okta.authfoundation.client.kmp.IdTokenValidator
import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.client.kmp.OidcClock
import com.okta.authfoundation.client.kmp.events.TokenCreatedEvent
import com.okta.authfoundation.jwt.JwtParser
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class IdTokenValidationTest {
    /** Hands requests on to Ktor and rewrites the token endpoint's JSON answer with [edit]. */
    private fun tampering(edit: (JsonObject) -> Map<String, Any?>) = object : ApiExecutor {
        // Each tampering executor makes its own Ktor executor and sends the real request through
        // it.
        val ktor = KtorHttpExecutor()
        override suspend fun execute(request: ApiRequest): Result<ApiResponse> = ktor.execute(request).map { response ->
            if (!request.url().endsWith("/v1/token")) return@map response
            val edited = edit(Json.parseToJsonElement(response.body.decodeToString()).jsonObject)
            // Values that are not already JSON primitives, such as the plain strings that edit
            // adds, become JSON strings, and a null becomes JsonNull.
            val body = JsonObject(edited.mapValues { it.value as? JsonPrimitive ?: JsonPrimitive(it.value?.toString()) })
            object : ApiResponse by response {
                // Delegation keeps the original status code and headers; only the body is
                // replaced.
                override val body = body.toString().encodeToByteArray()
            }
        }
    }

    /**
     * Returns the failure and also asserts that no TokenCreatedEvent was emitted during the
     * rejected call.
     */
    private fun assertRejected(client: OAuth2Client, nonce: String? = null, maxAge: Int? = null): Throwable = runBlocking {
        withEvents(client.events) { events ->
            val failure = client.deviceToken(nonce = nonce, maxAge = maxAge).exceptionOrNull()
            assertTrue(events.none { it is TokenCreatedEvent })
            failure ?: error("The token was accepted.")
        }
    }

    /**
     * A clock reading the current epoch seconds plus an offset, so ahead(60) sees every time claim
     * one minute later.
     */
    private fun ahead(seconds: Long) = OidcClock { System.currentTimeMillis() / 1000 + seconds }

    @Test
    fun validTokenWithDeviceSecretIsAccepted() = runBlocking {
        val client = testClient()
        withEvents(client.events) { events ->
            val token = client.deviceToken().getOrThrow()
            assertTrue(token.idToken != null && token.deviceSecret != null)
            assertEquals(token, (events.single() as TokenCreatedEvent).token)
        }
    }

    @Test
    fun eachRuleRejectsTheToken() {
        fun identifier(failure: Throwable) = assertIs<IdTokenValidator.Error>(failure).identifier
        // A trailing slash on the client's issuer makes it differ from the token's issuer.
        assertEquals("invalid_issuer", identifier(assertRejected(testClient(issuerUrl = server.issuerUrl + "/"))))
        assertEquals("expired", identifier(assertRejected(testClient(clock = ahead(7200)))))
        assertEquals("nonce_mismatch", identifier(assertRejected(testClient(), nonce = "n-1")))
        // With the clock 60 seconds ahead, a maxAge of 10 seconds is expected to be exceeded.
        assertEquals("max_age_exceeded", identifier(assertRejected(testClient(clock = ahead(60)), maxAge = 10)))

        val changedPayload = tampering { answer ->
            val (header, payload, signature) = answer["id_token"]!!.jsonPrimitive.content.split(".")
            // Changes the subject inside the claims, then re-encodes them without padding while
            // keeping the old header and signature. Only the signature check should then fail.
            val claims = String(Base64.getUrlDecoder().decode(payload)).replace("user-1", "user-2")
            answer + ("id_token" to "$header.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())}.$signature")
        }
        assertEquals("invalid_jwt_signature", identifier(assertRejected(testClient(apiExecutor = changedPayload))))
        // Changing access_token or device_secret leaves the ID token untouched, so these
        // rejections are expected from the access-token and device-secret validators instead.
        assertIs<AccessTokenValidator.Error>(assertRejected(testClient(apiExecutor = tampering { it + ("access_token" to "other") })))
        assertIs<DeviceSecretValidator.Error>(assertRejected(testClient(apiExecutor = tampering { it + ("device_secret" to "other") })))
    }

    @Test
    fun audienceMustHoldTheClientId() = runBlocking {
        val idToken = testClient().deviceToken().getOrThrow().idToken!!
        val jwt = JwtParser(Json, Dispatchers.Default).parse(idToken)
        val failure = assertFailsWith<IdTokenValidator.Error> {
            // Calls the validator directly with a client id the token was not issued for, and with
            // no nonce or maxAge.
            DefaultIdTokenValidator().validate(server.issuerUrl, "other-client", jwt, ahead(0), IdTokenValidator.Parameters(null, null))
        }
        assertEquals("invalid_audience", failure.identifier)
    }
}
