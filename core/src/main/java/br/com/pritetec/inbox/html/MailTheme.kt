package br.com.pritetec.inbox.html

/**
 * Tema do corpo: cores do texto, fundo, links e citações, mais os modos
 * `dark` e `darken`. Por padrão usa cores claras.
 */
data class MailTheme(
    val text: String = "#1b1b1f",
    val background: String = "#ffffff",
    val link: String = "#1d5fb4",
    val quote: String = "#4a5562",
    val dark: Boolean = false,
    val darken: Boolean = false,
)
