package com.okta.authfoundation.client.kmp

import com.okta.authfoundation.jwt.Jwt

/** Passes when ds_hash is absent or matches the device secret. */
class DefaultDeviceSecretValidator : DeviceSecretValidator {
    override suspend fun validate(deviceSecret: String, idToken: Jwt) {
        val dsHash = idToken.deserializeClaims(IdTokenDsHash.serializer()).dsHash ?: return
        if (dsHash != leftHalfSha256(deviceSecret)) throw DeviceSecretValidator.Error("ds_hash does not match the device secret.")
    }
}
