package br.com.pritetec.inbox.editor

/**
 * A `mailto:` link parsed into compose-form fields.
 *
 * mailto: links come from message content, so anything that doesn't parse cleanly is
 * rejected outright (null; the caller can fall back to the OS). Only the `to`, `cc`,
 * `subject` and `body` parameters are accepted, recipients must all be valid addresses,
 * the subject and body are length-bounded, and line breaks in the subject are replaced
 * by a space.
 *
 * Recipients go through [Addresses.parse].
 */
data class MailtoLink(
    val to: String,
    val cc: String = "",
    val subject: String = "",
    val body: String = "",
) {
    companion object {
        /**
         * Names are lowercased before the check, so "Subject" is accepted.
         */
        private val allowedParams = setOf("subject", "cc", "body", "to")

        private fun queryParams(query: String): List<Pair<String, String>>? {
            if (query.isEmpty()) return emptyList()
            val out = mutableListOf<Pair<String, String>>()
            for (pair in query.split('&')) {
                // Skips the empty pieces left by "&&" or a trailing '&'.
                if (pair.isEmpty()) continue
                val name = pair.substringBefore('=').lowercase()
                // A pair without '=' gets an empty value. The value is decoded before the name is
                // checked, and either failure rejects the link.
                val value = percentDecode(pair.substringAfter('=', "")) ?: return null
                // Any parameter outside the allowed set rejects the whole link.
                if (name !in allowedParams) return null
                out.add(name to value)
            }
            return out
        }

        private fun validated(toText: String, cc: String, subject: String, body: String): MailtoLink? {
            // To must give a non-empty first list and an empty second; cc is checked only when
            // non-blank.
            if (Addresses.parse(toText).let { it.first.isEmpty() || it.second.isNotEmpty() }) return null
            if (cc.isNotBlank() && Addresses.parse(cc).second.isNotEmpty()) return null
            // Lengths are checked before line breaks are replaced.
            if (subject.length > 500 || body.length > 5000) return null
            // Each run of CR/LF becomes one space, so "a\r\n\r\nb" becomes "a b"; the body keeps
            // its breaks.
            return MailtoLink(toText, cc, subject.replace(Regex("[\\r\\n]+"), " "), body)
        }

        /** Percent-decodes bytes and assembles them as UTF-8. Null on a malformed %-escape;
         * invalid UTF-8 is decoded with replacement characters. */
        private fun percentDecode(s: String): String? {
            val bytes = ArrayList<Byte>(s.length)
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%') {
                    // Two hex digits must follow, so a trailing "%4" is rejected.
                    if (i + 2 >= s.length) return null
                    val v = s.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                    bytes.add(v.toByte()); i += 3
                } else {
                    // Literal characters are stored as UTF-8 bytes so they mix with escaped ones;
                    // "%C3%A9" decodes to "é".
                    val n = if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
                    for (b in s.substring(i, i + n).encodeToByteArray()) bytes.add(b); i += n
                }
            }
            return bytes.toByteArray().decodeToString()
        }

        /** mailto: URL -> validated fields, or null if it should fall back to the OS. */
        fun parse(url: String): MailtoLink? {
            var u = url.trim()
            if (!u.startsWith("mailto:", ignoreCase = true)) return null
            u = u.substring("mailto:".length)
            val path = percentDecode(u.substringBefore('?')) ?: return null
            // Only the first '?' splits, so later ones stay inside values.
            val params = queryParams(if ('?' in u) u.substringAfter('?') else "") ?: return null
            // Path and every to value are joined, so "mailto:a@x?to=b@y" gives "a@x, b@y".
            val toAll = buildList {
                if (path.isNotBlank()) add(path)
                addAll(params.filter { it.first == "to" }.map { it.second })
            }.joinToString(", ")
            // Cc, subject and body take their last occurrence, while to accumulates.
            return validated(
                toAll,
                cc = params.lastOrNull { it.first == "cc" }?.second ?: "",
                subject = params.lastOrNull { it.first == "subject" }?.second ?: "",
                body = params.lastOrNull { it.first == "body" }?.second ?: "",
            )
        }

    }
}
