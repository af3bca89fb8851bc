package com.okta.authfoundation.events

/**
 * Something that happened in the library, emitted to the events flows.
 */
public interface Event
