/*
 * Renders a reply composer for a ComposerViewModel: it reads the view model's state and outbox
 * flows and sends every edit, attachment, template, send and discard action back to the view
 * model. ComposerPane stacks the outbox banner, suggestions, header, toolbar, editor, notes and
 * footer in one Column. It keeps two local flags, for the link dialog and the discard
 * confirmation, which the dialogs drawn after the Column read and clear. The editor box takes all
 * leftover height, sending is disabled while the draft has an outbox row, and discarding asks for
 * confirmation only when vm.hasContent() is true.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.editor.ComposeDocument
import br.com.pritetec.inbox.editor.TemplateVariables
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.shortcutOf
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.fileDropTarget
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.RetrySendButton

const val COMPOSER_BODY_TAG = "composer-body"

/** TestTag for the quote. */
const val COMPOSER_QUOTE_TAG = "composer-quote"

/** TestTag on the "open composer panel" button. */
const val COMPOSER_PANEL_TAG = "composer-panel"

/** The reply composer: outbox status, suggested templates, header, format toolbar,
 *  editor, body notes and footer, plus the template search, link and discard dialogs.
 *
 *  With [templatesInPanel] the footer hides its templates button and the template
 *  search dialog is not shown here; [onOpenPanel], when given, adds a panel button. */
@Composable
fun ComposerPane(
    vm: ComposerViewModel,
    modifier: Modifier = Modifier,
    templatesInPanel: Boolean = false,
    onOpenPanel: (() -> Unit)? = null,
) {
    // Collecting the state flow makes the pane recompose on every ComposerState change, so each
    // child below receives the latest snapshot.
    val s by vm.state.collectAsState()
    val outbox by vm.outbox.collectAsState()
    // Local UI flags kept by remember across recompositions; they start false again if
    // ComposerPane leaves and re-enters composition.
    var linkDialog by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Keyed on vm, so the editor keeps the same key-handler instance across recompositions; the
    // trailing lambda is how onEditorKey asks the pane to open the link dialog.
    val onKey = remember(vm) { { key: EditorKey -> vm.onEditorKey(key) { linkDialog = true } } }
    // Files dropped anywhere on the composer column are passed to vm.files.attachFiles, the same
    // callback the editor receives below.
    Column(modifier.fileDropTarget { vm.files.attachFiles(it) }, verticalArrangement = Arrangement.Top) {
        outbox?.let { row -> OutboxBanner(vm, row) }
        SuggestedTemplates(vm, s.clientUuid)
        ComposerHeader(vm, s)
        // The toolbar receives the document, whether a signature exists, a lambda that raises the
        // link dialog flag and the signature inserter.
        FormatToolbar(vm.document, rememberHasSignature(vm, s), { linkDialog = true }, vm::insertSignature)
        HorizontalDivider(color = colors.outlineVariant)
        // The editing surface takes the remaining height.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The editor gets the shared key handler and the attach callback, so the column's drop
            // target and the editor both reach the same attach path.
            vm.document.Content(Modifier.fillMaxSize(), onKey, vm.files::attachFiles)
        }
        // Focus the body whenever another draft is loaded.
        LaunchedEffect(s.clientUuid) { vm.document.focus() }
        BodyNotes(vm, s)
        // The error line appears only while errorMessage is non-null.
        s.errorMessage?.let { ErrorText(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
        HorizontalDivider(color = colors.outlineVariant)
        // Discarding an empty draft happens at once; a draft with content only raises
        // confirmDiscard, and the ConfirmDialog below does the real discard.
        ComposerFooter(
            vm, s,
            showTemplates = !templatesInPanel,
            onOpenPanel = onOpenPanel,
            onDiscard = {
                if (vm.hasContent()) confirmDiscard = true else discard(vm)
            },
        )
    }
    // Both conditions must hold; with templatesInPanel the panel owns template search, so a true
    // templateSearchOpen draws nothing here.
    if (s.templateSearchOpen && !templatesInPanel) {
        TemplateSearchDialog(vm)
    }
    if (linkDialog) {
        // Closing the link dialog clears the flag and puts focus back in the editor body.
        LinkDialog(vm.document) {
            linkDialog = false
            vm.document.focus()
        }
    }
    if (confirmDiscard) {
        // Confirm clears the flag before discarding so the dialog leaves on the next frame;
        // dismiss only clears the flag.
        ConfirmDialog(
            title = "Descartar este e-mail?",
            confirmLabel = "Descartar",
            onConfirm = { confirmDiscard = false; discard(vm) },
            onDismiss = { confirmDiscard = false },
            text = "O texto e os anexos serão apagados, e o rascunho também.",
        )
    }
}

/** Whether the current account has a signature; recomputed when the account, the
 *  accounts, the projects or the session state change. */
@Composable
private fun rememberHasSignature(vm: ComposerViewModel, s: ComposerState): Boolean {
    // These three collected values serve only as remember keys: a change in any of them, or in
    // accountId, makes vm.signature() run again, and otherwise the cached result is reused.
    val accounts by vm.app.accounts.collectAsState()
    val projects by vm.app.inbox.projects.collectAsState()
    val auth by vm.app.session.state.collectAsState()
    return remember(s.accountId, accounts, projects, auth) { vm.signature() != null }
}

/**
 * Both discard paths, immediate and confirmed, come here, so the notification shows once per
 * discard.
 */
private fun discard(vm: ComposerViewModel) {
    vm.discard()
    vm.app.notify("Rascunho descartado")
}

/** Send status of this draft's outbox row, with a retry button when it failed. */
@Composable
private fun OutboxBanner(vm: ComposerViewModel, row: Local_outbox) {
    // The status is compared with the literal "failed"; every other status gets the secondary
    // colour and no retry button.
    val failed = row.status == "failed"
    val colors = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), color = if (failed) colors.errorContainer else colors.secondaryContainer) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text takes weight 1f, which pushes the retry button to the end of the row.
            Text(
                "Envio: ${vm.app.queue.statusText(row.client_uuid)}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            if (failed) {
                RetrySendButton(
                    vm.app.queue,
                    row,
                    fromEditor = true,
                    onRetry = vm::retry,
                    notify = { vm.app.notify(it) },
                )
            }
        }
    }
}

/** Suggested inline quick-replies. */
@Composable
private fun SuggestedTemplates(vm: ComposerViewModel, clientUuid: String) {
    // Suggestions are computed once per clientUuid and stay fixed until another draft loads,
    // whatever else changes in the state.
    val suggested = remember(clientUuid) { vm.templates.suggested() }
    // With no suggestions the whole row, label included, is left out.
    if (suggested.isEmpty()) return
    FlowRow(
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Sugeridas:",
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        for (t in suggested) {
            AssistChip(onClick = { vm.insertTemplate(t) }, label = { Text(t.title, maxLines = 1) })
        }
    }
}

/** Notes under the body: unresolved variables, staged attachments and the
 *  attachment size warning. */
@Composable
private fun BodyNotes(vm: ComposerViewModel, s: ComposerState) {
    val attachments by vm.attachments.collectAsState()
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Recomputed from documentText on each recomposition of BodyNotes.
        UnresolvedVariables(s.documentText)
        for (upload in attachments) {
            // Each staged upload is removed by its local_id.
            AttachmentRow(upload) { vm.files.remove(upload.local_id) }
        }
        // sizeWarning is told whether the account has a projectId; a null result shows no warning.
        vm.files.sizeWarning(vm.account?.projectId != null)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
        }
    }
}

/** Lists the template variables in the body that have no value. */
@Composable
private fun UnresolvedVariables(text: String) {
    // Each element of the result is passed to text.substring, so the label cuts its names directly
    // out of the body text.
    val unresolved = TemplateVariables.unresolved(text)
    if (unresolved.isEmpty()) return
    Text(
        "Variáveis sem valor: " + unresolved.joinToString(", ") { text.substring(it) },
        Modifier.padding(vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.tertiary,
    )
}

/**
 * Footer row: send button, a scrolling tools strip, an optional panel button, the shortcut hint
 * and the discard icon. The tools strip takes weight 1f and scrolls horizontally, so extra tools
 * scroll instead of pushing send or discard out of the row.
 */
@Composable
private fun ComposerFooter(
    vm: ComposerViewModel,
    s: ComposerState,
    showTemplates: Boolean,
    onOpenPanel: (() -> Unit)?,
    onDiscard: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Send is enabled only while this draft has no outbox row; once it is queued, resending
        // happens through the banner's retry button.
        val canSend = vm.outbox.collectAsState().value == null
        Button(onClick = vm::send, enabled = canSend) {
            Text("Enviar")
        }
        // The fixed 8 dp box adds to the row's 4 dp spacing on each side, so send sits 16 dp from
        // the tools.
        Box(Modifier.width(8.dp))
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FooterTools(vm, s, showTemplates)
        }
        // The panel button appears only when ComposerPane received onOpenPanel.
        onOpenPanel?.let { PanelButton(it) }
        // The send shortcut hint is not shown on Android.
        shortcutOf(ShortcutAction.Send)?.takeIf { currentPlatform() != Platform.Android }?.let { shortcut ->
            Text(
                "$shortcut envia",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        IconAction(FaGlyph.TrashCan, "Descartar", onClick = onDiscard)
    }
}

/** Text button that opens the composer panel. */
@Composable
private fun PanelButton(onClick: () -> Unit) {
    // The test tag makes the button findable in UI tests; softWrap false and maxLines 1 keep the
    // label on one line inside the scrolling footer.
    TextButton(onClick, modifier = Modifier.testTag(COMPOSER_PANEL_TAG), contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text("Painel", maxLines = 1, softWrap = false)
    }
}

/** The footer tools proper — attach, templates, sparkles, reduce-images, remove-quote. */
@Composable
private fun FooterTools(vm: ComposerViewModel, s: ComposerState, showTemplates: Boolean) {
    val files = vm.files
    IconAction(FaGlyph.Paperclip, "Anexar arquivo", onClick = files::pickFiles)
    // The templates button is hidden when the panel owns template search, which matches the dialog
    // condition in ComposerPane.
    if (showTemplates) {
        IconAction(
            FaGlyph.CommentDots,
            withShortcut("Respostas prontas", ShortcutAction.Templates),
            onClick = { vm.openTemplateSearch(true) },
        )
    }
    // These two read the editor's selection, so they take no focus: in the Compose editor the
    // focus leaving the text drops the selection before the click reads it.
    // Cached per account; the button does not react to other changes behind canCreateTemplate().
    if (remember(s.accountId) { vm.canCreateTemplate() }) {
        // canFocus false keeps the click from taking focus away from the editor, so
        // newTemplateFromSelection still sees the selection.
        Box(Modifier.focusProperties { canFocus = false }) {
            IconAction(
                FaGlyph.MessagePlus,
                "Nova resposta pronta com o trecho selecionado",
                onClick = vm::newTemplateFromSelection,
            )
        }
    }
    // Same focus rule as above. The third argument is aiBusy, and the tooltip text switches while
    // an adjustment is running.
    Box(Modifier.focusProperties { canFocus = false }) {
        IconAction(
            FaGlyph.Sparkles,
            if (s.aiBusy) "Ajustando com IA…" else "Ajustar texto com IA (selecione o trecho: várias respostas prontas viram um texto coeso)",
            s.aiBusy,
            vm::adjustSelection,
        )
    }
    // reduceImages goes in as the third argument, and each click stores the opposite of the
    // current value.
    IconAction(
        FaGlyph.Image,
        if (s.reduceImages) "Reduzir imagens anexadas (2000 px): ligado" else "Reduzir imagens anexadas (2000 px): desligado",
        s.reduceImages,
        { vm.setReduceImages(!s.reduceImages) },
    )
    // Quote removal is offered only when the document has a quote.
    if (ComposeDocument.splitQuote(s.documentHtml).second != null) {
        // splitQuote is run on documentHtml at every recomposition; a non-null second part means a
        // quote exists, so the button appears and disappears as the quote does.
        RemoveQuoteButton(vm::removeQuote)
    }
}
