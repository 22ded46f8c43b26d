/*
 * Renders the AI panel for the open conversation. AiTab fetches the AI status for the thread and
 * account. It then shows one of four things: an error, a loading note, a setup card, or the action
 * and model cards. AiActions observes the entries of vm.app.aiResults, so saving or removing a
 * draft or category in that store recomposes the suggested category and the draft list here.
 * Action buttons appear only for purposes listed in the status, and all requests share one form
 * runner whose busy flag disables them while a request runs. AiDraftBody is public so other
 * screens can reuse it, with an extra slot for their own buttons.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.aiCategory
import br.com.pritetec.inbox.api.aiDraft
import br.com.pritetec.inbox.api.aiStatus
import br.com.pritetec.inbox.api.AiCategory
import br.com.pritetec.inbox.api.AiDraftTarget
import br.com.pritetec.inbox.api.AiPurpose
import br.com.pritetec.inbox.api.AiStatus
import br.com.pritetec.inbox.api.AiUsage
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.platform.copyTextToClipboard
import br.com.pritetec.inbox.ui.components.AiFormat
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PaperPreview
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** A aba de IA: ações da IA sobre a conversa aberta. */
@Composable
fun AiTab(vm: MainViewModel, place: AiPlace, hooks: AiHooks) {
    // The tab skips the status request only when both ids are null; an account without a thread
    // still continues, and AiActions then shows the new-email hint.
    if (place.threadId == null && place.accountId == null) {
        PanelEmpty(FaGlyph.Sparkles, "Abra uma conversa para usar a IA.")
        return
    }

    // The state is keyed on threadId and accountId, so switching conversations resets status and
    // error to null and shows "Carregando…" until the new request ends.
    var status by remember(place.threadId, place.accountId) {
        mutableStateOf<AiStatus?>(null)
    }
    var loadError by remember(place.threadId, place.accountId) {
        mutableStateOf<String?>(null)
    }
    // The effect restarts whenever either key changes, and ErrorMessages.forReading turns a
    // failure into the text shown.
    LaunchedEffect(place.threadId, place.accountId) {
        runCatching { vm.app.api.aiStatus(place.threadId, place.accountId) }
            .onSuccess { status = it }
            .onFailure { loadError = ErrorMessages.forReading(it) }
    }

    PanelScroll {
        // The checks run in order: an error wins over loading, and unavailable AI stops before any
        // action is built. Copying the values into locals lets smart casts work on the delegated
        // state.
        val err = loadError
        if (err != null) {
            ErrorText(err); return@PanelScroll
        }
        val s = status
        if (s == null) {
            InfoText("Carregando…"); return@PanelScroll
        }
        if (!s.available) {
            NoAi(s, hooks.onConfigure); return@PanelScroll
        }

        AiActions(vm, s, place, hooks)

        // Modelos por finalidade e base de conhecimento do projeto da conversa.
        SectionCard(
            title = "Modelos e base",
            icon = FaGlyph.Gear,
            description = "O que cada botão usa neste projeto",
            collapsible = true,
        ) {
            ModelsLine(s)
            KnowledgeLine(s)
        }
    }
}

/** Modelo de cada finalidade, com a origem da escolha. */
@Composable
private fun ModelsLine(s: AiStatus) {
    // Purposes follow AiPurpose.ALL order, and any purpose missing from the status map is skipped.
    // A known source adds a note, so "defaults" gives "Label: Model (padrão geral)", while an
    // unknown source shows no parenthesis.
    AiPurpose.ALL.forEach { p ->
        val r = s.purposes[p] ?: return@forEach
        val from = when (r.source) {
            "project" -> "escolhido neste projeto"
            "defaults" -> "padrão geral"
            "system" -> "padrão do sistema: nada escolhido para esta finalidade"
            else -> null
        }
        InfoText("${AiPurpose.label(p)}: ${r.label}${if (from != null) " ($from)" else ""}")
    }
}

@Composable
private fun NoAi(s: AiStatus, onConfigure: () -> Unit) {
    // The server's message, when present, replaces the default title, and only users with
    // canConfigure get the configure button.
    SectionCard(
        title = s.message ?: "Nenhuma IA está atribuída a este projeto.",
        icon = FaGlyph.Sparkles,
        description = if (s.canConfigure) "Cadastre uma chave da Anthropic, OpenAI ou MiniMax e atribua a este projeto."
        else "Peça ao admin do projeto para atribuir uma chave de IA.",
        collapsible = true,
    ) {
        if (s.canConfigure) {
            OutlinedButton(onClick = onConfigure) { Text("Configurar agora") }
        }
    }
}

@Composable
private fun AiActions(vm: MainViewModel, s: AiStatus, place: AiPlace, hooks: AiHooks) {
    val runner = rememberFormRunner()
    val store = vm.app.aiResults
    val threadId = place.threadId
    // Reaching here with a null threadId means only accountId was set, because AiTab returned
    // early when both were null.
    if (threadId == null) {
        // Tela de e-mail novo: a IA atua no rodapé do editor, não nesta aba.
        InfoText("No e-mail novo, use \"Ajustar texto com IA\" no rodapé do editor.")
        return
    }

    val entries by store.entries.collectAsState()
    // These are recomputed whenever the store's entries change, so saves and removals from any
    // screen refresh the drafts and the category.
    val drafts = remember(entries, threadId) { store.drafts(threadId) }
    val category = remember(entries, threadId) { store.category(threadId) }

    /** Resposta mostrada; sem escolha, a mais recente. */
    var shownId by remember(threadId) { mutableStateOf<Long?>(null) }
    // The field starts from the thread's last stored instruction and resets when the thread
    // changes.
    var instruction by remember(threadId) { mutableStateOf(store.lastInstruction(threadId)) }
    /** Em qual aba da conversa a resposta entra. */
    var target by remember(threadId) { mutableStateOf(AiDraftTarget()) }

    // Each saved entry records the thread, subject and project through this source.
    val source = AiResultStore.Source(threadId, place.subject, place.projectId)

    SectionCard(
        title = "Responder com IA",
        icon = FaGlyph.Sparkles,
        description = "Só roda quando você clica",
        collapsible = true,
    ) {
        AiTargetChoice(vm, threadId, target) { target = it }

        Field(
            label = "Instrução para a IA (opcional)",
            value = instruction,
            onChange = { instruction = it },
            placeholder = "Ex.: ofereça a 2ª via do boleto",
            singleLine = false,
        )

        // Each callback reads the instruction before runner.run, so the saved entry keeps the text
        // the request used even if the field changes while waiting. A draft save also points
        // shownId at the new entry. A category save relies on store.category to show up.
        AiButtons(s, runner.busy,
            onDraft = { plus ->
                val asked = instruction
                runner.run {
                    val text = vm.app.api.aiDraft(threadId, plus, asked, target)
                    shownId = store.saveDraft(source, asked, plus, text).id
                }
            },
            onCategory = {
                val asked = instruction
                runner.run {
                    store.saveCategory(source, asked, vm.app.api.aiCategory(threadId, asked))
                }
            },
        )

        if (runner.busy) InfoText("A IA está escrevendo… (pode levar alguns segundos)")
        runner.error?.let { ErrorText(it) }
    }

    category?.let { suggested ->
        suggested.category?.let { c ->
            SectionCard(
                title = "Categoria sugerida",
                icon = FaGlyph.MessageLines,
                description = "Gerada ${AiFormat.ago(suggested.at, vm.app.now())}",
                collapsible = true,
            ) {
                // Applying the category calls the hook and then removes the suggestion from the
                // store, which hides this card.
                CategoryResult(c) { id -> hooks.onCategory(threadId, id); store.removeCategory(threadId) }
            }
        }
    }

    // Rascunhos: cada um preso à sua instrução, com navegação entre eles.
    if (drafts.isEmpty()) return
    // The index falls back to the newest draft when shownId is null or names a removed entry. For
    // example, with three drafts and no choice, the index is 2 and the title reads "Resposta 3 de
    // 3".
    val index = drafts.indexOfFirst { it.id == shownId }.takeIf { it >= 0 } ?: drafts.lastIndex
    val entry = drafts[index]

    SectionCard(
        title = if (drafts.size == 1) "Resposta sugerida" else "Resposta ${index + 1} de ${drafts.size}",
        icon = FaGlyph.MessageLines,
        description = AiDraftCaption.of(entry, vm.app.now()),
        collapsible = true,
        actions = {
            if (drafts.size > 1) {
                // Navigation clamps instead of wrapping, so "previous" on the first draft stays on
                // it.
                IconAction(
                    FaGlyph.ChevronLeft, "Resposta anterior",
                ) { shownId = drafts[(index - 1).coerceAtLeast(0)].id }
                IconAction(
                    FaGlyph.ChevronRight, "Próxima resposta",
                ) { shownId = drafts[(index + 1).coerceAtMost(drafts.lastIndex)].id }
            }
        },
    ) {
        // A instrução vem antes do texto da resposta.
        if (entry.instruction.isNotBlank()) {
            InfoText("Instrução: ${entry.instruction}")
        }
        // The !! holds because AiDraftBody returns before drawing any button when the draft is
        // null. The template action falls back to the place's project when the entry has none.
        AiDraftBody(
            e = entry,
            onUse = { hooks.onUse(entry.draft!!.html) },
            onTemplate = { hooks.onTemplate(entry.draft!!.html, entry.projectId ?: place.projectId) },
            onDiscard = { store.remove(entry.id) },
        )
        // The link appears only when the caller supplies onOpenAll.
        hooks.onOpenAll?.let { open ->
            TextButton(onClick = open) { Text("Abrir as respostas guardadas") }
        }
    }
}

@Composable
private fun AiButtons(
    s: AiStatus,
    busy: Boolean,
    onDraft: (plus: Boolean) -> Unit,
    onCategory: () -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // These keys must match the purpose keys in the status map, and a missing key hides its
        // button.
        if (s.purposes["draft"] != null) {
            Button(onClick = { onDraft(false) }, enabled = !busy) {
                Text("Responder")
            }
        }
        if (s.purposes["draft_plus"] != null) {
            OutlinedButton(onClick = { onDraft(true) }, enabled = !busy) {
                Text("Responder com tools")
            }
        }
        if (s.purposes["classify"] != null) {
            OutlinedButton(onClick = onCategory, enabled = !busy) {
                Text("Sugerir categoria")
            }
        }
    }
}

/**
 * Corpo de um rascunho: a resposta em texto, ações e uso.
 */
@Composable
fun AiDraftBody(
    e: AiResultStore.Entry,
    onUse: (() -> Unit)?,
    onTemplate: () -> Unit,
    onDiscard: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // An entry without a draft renders nothing at all, not even the usage line.
    val draft = e.draft ?: return
    // A prévia mostra o HTML da resposta como texto simples.
    val plainText = remember(draft.html) {
        HtmlText.toPlainText(draft.html)
    }

    // The copied flag resets per entry and takes the result of copyTextToClipboard, so the button
    // reads "Copiado" only after a successful copy of the plain text.
    var copied by remember(e.id) { mutableStateOf(false) }

    PaperPreview(body = {
        // Texto selecionável, para copiar trechos.
        SelectionContainer {
            Text(text = plainText, style = MaterialTheme.typography.bodyMedium)
        }
    })

    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null onUse hides the button, for callers that cannot insert the reply.
        if (onUse != null) {
            Button(onClick = onUse) { Text("Usar resposta") }
        }
        OutlinedButton(onClick = { copied = copyTextToClipboard(plainText) }) {
            Text(if (copied) "Copiado" else "Copiar")
        }
        OutlinedButton(onClick = onTemplate) { Text("Transformar em presets") }
        // Caller-supplied buttons go just before "Descartar".
        extra()
        TextButton(onClick = onDiscard) { Text("Descartar") }
    }

    UsageLine(draft.usage)
}

@Composable
private fun CategoryResult(c: AiCategory, onConfirm: (Long) -> Unit) {
    val id = c.categoryId
    if (id == null) {
        // trim drops the trailing space when the reason is blank.
        InfoText(("A IA não achou uma categoria que sirva. ${c.reason}").trim())
    } else {
        Text(
            text = "Sugestão: ${c.categoryName}${c.confidence?.let { " (${(it * 100).toInt()}%)" } ?: ""}",
            style = MaterialTheme.typography.titleSmall,
        )
        if (c.reason.isNotBlank()) InfoText(c.reason)
        Button(onClick = { onConfirm(id) }) { Text("Aplicar categoria") }
    }

    UsageLine(c.usage)
}

@Composable
private fun UsageLine(u: AiUsage) {
    // One line shows the model, the cost and the duration, each formatted by AiFormat.
    InfoText("${u.modelLabel} · ${AiFormat.cost(u)} · ${AiFormat.seconds(u.durationMs)}")
}

@Composable
private fun KnowledgeLine(s: AiStatus) {
    val k = s.knowledge ?: return
    // A positive section count wins over an error. Zero sections with no error means the base has
    // not been delivered yet.
    val text = when {
        k.sections > 0 -> "Base do projeto: ${k.sections} seções."
        k.error != null -> "Base do projeto: ${k.error}"
        else -> "O projeto ainda não entregou a base de conhecimento."
    }
    InfoText(text)
}
