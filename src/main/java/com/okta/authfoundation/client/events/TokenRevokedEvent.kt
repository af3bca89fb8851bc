package com.okta.authfoundation.client.events

import com.okta.authfoundation.events.Event

/** The server revoked [token]. */
public class TokenRevokedEvent(public val token: String) : Event
