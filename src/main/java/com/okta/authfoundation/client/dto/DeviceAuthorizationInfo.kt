package com.okta.authfoundation.client.dto

/**
 * The answer of the device authorization endpoint.
 */
public data class DeviceAuthorizationInfo(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String?,
    val expiresIn: Int,
    val interval: Int?,
)
