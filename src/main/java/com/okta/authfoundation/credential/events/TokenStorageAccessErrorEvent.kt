package com.okta.authfoundation.credential.events

import com.okta.authfoundation.events.Event

/** The token storage failed with [exception]. */
public class TokenStorageAccessErrorEvent(public val exception: Exception) : Event
