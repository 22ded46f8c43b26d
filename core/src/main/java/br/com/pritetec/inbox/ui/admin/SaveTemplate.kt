package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.TemplateInput
import br.com.pritetec.inbox.editor.TemplateBody

/**
 * Valida e grava o editor de modelo, recarrega o corpo gravado e seleciona o
 * modelo salvo.
 */
suspend fun saveTemplate(
    body: TemplateBodyState,
    categoryId: MutableState<Long?>,
    title: MutableState<String>,
    flags: TemplateFlags,
    company: Boolean,
    vm: AdminViewModel,
    template: Template?,
    projectId: Long?,
    onSelect: (Long) -> Unit,
) {
    // Read once, so the validated text is exactly the text saved.
    val text = body.read()
    checkTemplate(title.value, text)
    val input =
        TemplateInput(
            title.value.trim(),
            categoryId.value,
            text,
            flags.autoInsert,
            flags.everywhere,
            company,
        )
    // O modelo da empresa não tem projeto.
    val saved = vm.templates.save(template?.id, if (company) null else projectId, input)
    // Reload from the saved result so the editor shows the stored body.
    body.load(TemplateBody.html(saved))
    // Uses the id returned by save, which also covers new templates.
    onSelect(saved.id)
}
