package com.okta.authfoundation.credential.events

import com.okta.authfoundation.credential.kmp.Credential
import com.okta.authfoundation.events.Event

/** The default credential is now [credential]; null when it was cleared. */
public class DefaultCredentialChangedEvent(public val credential: Credential?) : Event
