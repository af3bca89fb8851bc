package com.okta.authfoundation

/**
 * Marks API that is public for the library's own modules and may change without notice.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class InternalAuthFoundationApi
