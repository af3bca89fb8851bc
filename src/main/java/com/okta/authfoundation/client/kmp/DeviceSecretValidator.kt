package com.okta.authfoundation.client.kmp

import com.okta.authfoundation.jwt.Jwt

/**
 * Validates a device secret against the claims of an id token.
 */
public interface DeviceSecretValidator {
    /**
     * Validates the device secret against the id token's claims.
     *
     * @param deviceSecret the device secret to validate
     * @param idToken the id token to validate against
     */
    public suspend fun validate(deviceSecret: String, idToken: Jwt)

    /**
     * An error that occurred during device secret validation.
     */
    public class Error(message: String) : IllegalStateException(message)
}
