package com.valsalia.core.engines

/** A served speed-test config names a URL ([key] = [value]) this build cannot read. */
class UnreadableSpeedTestURL(val key: String, val value: String) : IllegalArgumentException("unreadable $key")
