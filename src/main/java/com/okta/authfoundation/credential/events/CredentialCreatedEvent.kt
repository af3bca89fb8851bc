package com.okta.authfoundation.credential.events

import com.okta.authfoundation.credential.kmp.Credential
import com.okta.authfoundation.events.Event

/** [credential] was stored. */
public class CredentialCreatedEvent(public val credential: Credential) : Event
