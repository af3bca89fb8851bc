/*
 * Fetches the discovery document with a JSON GET and decodes it into OAuth2Endpoints. On success,
 * each set override replaces its endpoint; a failure is passed on unchanged.
 */
package com.okta.authfoundation.client.internal

import com.okta.authfoundation.client.OAuth2ClientConfiguration
import com.okta.authfoundation.client.OAuth2ClientResult

/**
 * Reads the endpoints from `<issuerUrl>/.well-known/openid-configuration` and applies the
 * configuration's overrides.
 */
internal class EndpointDiscovery(private val configuration: OAuth2ClientConfiguration) {
    suspend fun discoverEndpoints(): OAuth2ClientResult<OAuth2Endpoints> {
        // trimEnd drops trailing slashes, so an issuer ending in / gives no double slash.
        val result = configuration.apiExecutor.performJsonGetRequest(
            json = configuration.json,
            url = "${configuration.issuerUrl.trimEnd('/')}/.well-known/openid-configuration",
            serializer = OAuth2Endpoints.serializer(),
        )
        return when (result) {
            is OAuth2ClientResult.Success ->
                OAuth2ClientResult.Success(result.result.withOverrides(configuration.endpointOverrides))
            is OAuth2ClientResult.Error -> result
        }
    }
}
