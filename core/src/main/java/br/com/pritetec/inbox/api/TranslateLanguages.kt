/*
 * Reduces language tags to a lowercase base code for display-name lookup and comparison; unknown
 * bases show the raw tag, and null shows a generic label.
 */
package br.com.pritetec.inbox.api

// Idiomas-alvo oferecidos no seletor e nomes exibidos por código base do idioma.
object TranslateLanguages {
    val TARGETS = listOf("pt-BR", "en", "es", "fr", "de", "it")
    const val DEFAULT = "pt-BR"

    private val NAMES = mapOf(
        "pt" to "português", "en" to "inglês", "es" to "espanhol", "fr" to "francês",
        "de" to "alemão", "it" to "italiano", "nl" to "holandês", "ja" to "japonês",
        "ko" to "coreano", "zh" to "chinês", "ru" to "russo", "ar" to "árabe",
        "he" to "hebraico", "el" to "grego", "th" to "tailandês", "hi" to "híndi",
    )

    /**
     * "pt-BR" yields "pt"; a tag without a dash is just lowercased.
     */
    fun base(lang: String): String = lang.lowercase().substringBefore('-')

    fun name(lang: String?): String = lang?.let { NAMES[base(it)] ?: it } ?: "outro idioma"

    /**
     * Null never matches; "PT-br" matches "pt".
     */
    fun same(a: String?, b: String): Boolean = a != null && base(a) == base(b)
}
