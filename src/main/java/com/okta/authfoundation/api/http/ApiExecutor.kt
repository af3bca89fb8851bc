package com.okta.authfoundation.api.http

/**
 * Sends an [ApiRequest]; a failure to get any answer is a failed [Result].
 */
public interface ApiExecutor {
    public suspend fun execute(request: ApiRequest): Result<ApiResponse>
}
