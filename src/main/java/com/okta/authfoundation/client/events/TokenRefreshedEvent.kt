package com.okta.authfoundation.client.events

import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.events.Event

/** A token was refreshed into [token]. */
public class TokenRefreshedEvent(public val token: TokenInfo) : Event
