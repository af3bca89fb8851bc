package com.okta.authfoundation.client.kmp.events

import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.events.Event

/** A token request returned [token] and it passed validation. */
public class TokenCreatedEvent(public val token: TokenInfo) : Event
