package com.okta.authfoundation.client.dto

import com.okta.authfoundation.claims.ClaimsProvider

/**
 * The claims of the user info endpoint.
 */
public class OidcUserInfo internal constructor(claimsProvider: ClaimsProvider) : ClaimsProvider by claimsProvider
