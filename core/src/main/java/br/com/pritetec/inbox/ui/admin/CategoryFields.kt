package br.com.pritetec.inbox.ui.admin

/** Os campos de uma categoria como strings editáveis. */
internal class CategoryFields(
    val name: String,
    val slug: String,
    val description: String,
    val aiHint: String,
    val formValues: String,
    val keywords: String,
    val sendLists: Boolean,
)
