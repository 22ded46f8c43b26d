package br.com.pritetec.inbox.app

/**
 * Um aviso: o texto, uma ação opcional e se aparece no canto.
 */
data class Notice(
    val text: String,
    val action: NoticeAction? = null,
    val corner: Boolean = false,
)
