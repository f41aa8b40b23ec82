/*
 * Cleans monitoring tags and breadcrumb messages: email-like text becomes "[email]", and tag maps
 * lose invalid keys before sanitizeTag handles each value.
 */
package com.usercentrics.sdk.monitoring

/**
 * Keeps personal data and values Sentry would reject out of monitoring payloads.
 */
internal object MonitoringPayloadSanitizer {

    private const val MAX_TAG_VALUE_LENGTH = 200
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val LINE_BREAK = Regex("\\r\\n|\\r|\\n")
    private val TAG_KEY = Regex("[A-Za-z0-9_.:-]{1,32}")
    private val SECRET_KEY_PARTS = listOf("email", "password", "secret", "token")

    fun sanitizeTag(key: String, value: String): String {
        // Any listed part in the key, in any case (e.g. "API_Token"), hides the whole value.
        if (SECRET_KEY_PARTS.any { key.contains(it, ignoreCase = true) }) return "[Filtered]"
        // Masking before the 200-character cut keeps the cut from leaving part of an address
        // unmasked.
        return maskEmails(value).replace(LINE_BREAK, " ").take(MAX_TAG_VALUE_LENGTH)
    }

    fun sanitizeTags(tags: Map<String, String>): Map<String, String> {
        val safe = LinkedHashMap<String, String>()
        for ((key, value) in tags) {
            // Keys failing TAG_KEY (empty, over 32 characters, containing spaces) are dropped.
            if (TAG_KEY.matches(key)) safe[key] = sanitizeTag(key, value)
        }
        return safe
    }

    fun sanitizeBreadcrumbMessage(message: String): String = maskEmails(message)

    private fun maskEmails(text: String): String = EMAIL.replace(text, "[email]")
}
