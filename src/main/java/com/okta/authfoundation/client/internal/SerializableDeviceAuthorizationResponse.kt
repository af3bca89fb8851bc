/*
 * Decodes the device authorization endpoint's JSON and copies it field for field into the public
 * DeviceAuthorizationInfo. device_code, user_code, verification_uri and expires_in are required;
 * verification_uri_complete and interval are null when absent.
 */
package com.okta.authfoundation.client.internal

import com.okta.authfoundation.client.dto.DeviceAuthorizationInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SerializableDeviceAuthorizationResponse(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_uri") val verificationUri: String,
    @SerialName("verification_uri_complete") val verificationUriComplete: String? = null,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("interval") val interval: Int? = null,
) {
    fun toDeviceAuthorizationInfo(): DeviceAuthorizationInfo = DeviceAuthorizationInfo(
        deviceCode, userCode, verificationUri, verificationUriComplete, expiresIn, interval,
    )
}
