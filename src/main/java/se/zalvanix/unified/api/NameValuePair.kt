package se.zalvanix.unified.api

/**
 * One form field of a request sent by UnifiedHttpClient.
 */
class NameValuePair(val name: String, val value: String)
