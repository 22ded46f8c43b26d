package br.com.pritetec.inbox.ui.admin

/** Alterna o editor para o modo de código. */
suspend fun switchToCode(body: TemplateBodyState) {
    body.toCode()
}
