package br.com.pritetec.inbox.html

/** Validacao de URLs de link extraidas do HTML de entrada. */
object HtmlLinks {
    val SAFE_SCHEMES = listOf("http://", "https://", "mailto:")

    fun hasSafeScheme(url: String, ignoreCase: Boolean = true): Boolean =
        SAFE_SCHEMES.any { url.startsWith(it, ignoreCase) }

    fun isWeb(url: String, ignoreCase: Boolean = true): Boolean =
        url.startsWith("http://", ignoreCase) || url.startsWith("https://", ignoreCase)
}
