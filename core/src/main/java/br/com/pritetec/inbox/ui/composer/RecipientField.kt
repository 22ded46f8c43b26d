/*
 * Provides a chip-style recipient input for composing mail, keeping the outside value as one
 * comma-separated string that holds the confirmed chips followed by any text still being typed.
 * RecipientField splits that string on each recomposition, hides the trailing draft from the
 * chips, and sends every edit back through one emit helper that rebuilds the string.
 * rememberSuggestions watches the draft and focus, waits briefly, queries the suggest function and
 * drops addresses already present as chips. SuggestionMenu and the key handler share that
 * suggestion state for the highlight, picking and closing. RecipientChip shows one parsed address,
 * or an error-colored chip when parsing fails, with a menu to add, copy or remove it.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ContactSuggestion
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.platform.copyTextToClipboard
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Pause in milliseconds after the last draft or focus change before suggest is called; a newer
 * change within this window cancels the pending query.
 */
private const val SUGGEST_DELAY_MS = 180L

/**
 * Campo "chip" para destinatários (Para/Cc/Cco). Cada destinatário vira um chip com o endereço
 * completo no tooltip; digitar "," ou ";" confirma o trecho atual como chip. Enquanto digita, sugere
 * contatos e entradas já usadas, filtrando pelo texto. O valor exposto é a string canônica "a@x, b@y",
 * separada em partes via [Addresses].
 */
@Composable
fun RecipientField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    suggest: suspend (String) -> List<ContactSuggestion>,
    onAddToAgenda: (Address) -> Unit,
    placeholder: String? = null,
) {
    // Texto em edição (ainda não chip).
    var draft by remember { mutableStateOf("") }
    // Tracks focus so that leaving the field can commit the draft, and so that suggestions are
    // only fetched while the field is focused.
    var focused by remember { mutableStateOf(false) }
    // O valor traz o rascunho no fim; essa parte não é mostrada como chip.
    val parts = Addresses.split(value)
    // Because emit appends the trimmed draft to the value, the last part is dropped when it equals
    // that draft; for example value "a@x, bo" with draft "bo" gives parts [a@x, bo] and chips
    // [a@x].
    val chips = if (draft.isNotBlank() && parts.lastOrNull() == draft.trim()) parts.dropLast(1) else parts

    // Central write path: it stores the raw draft locally and reports chips plus the trimmed
    // draft, leaving a blank draft out; for example emit([a@x], " b ") reports "a@x, b" and keeps
    // " b " in the field.
    val emit = { newChips: List<String>, newDraft: String ->
        draft = newDraft
        val d = newDraft.trim()
        onChange((newChips + listOfNotNull(d.ifEmpty { null })).joinToString(", "))
    }
    // Confirma o rascunho como chip(s).
    val commit = {
        if (draft.isNotBlank()) emit(chips + Addresses.split(draft), "")
    }
    // Sugestões do "Para", "Cc:" e "Cco:" são independentes por campo.
    val suggestionState = rememberSuggestions(draft, focused, chips, suggest)

    // Chips and the text box share one wrapping row, so the input flows onto a new line when the
    // chips fill the width.
    FlowRow(
        Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Chip test tags combine the field label and the chip's position, so they shift when an
        // earlier chip is removed.
        chips.forEachIndexed { i, part ->
            RecipientChip(
                part = part,
                modifier = Modifier.testTag("$RECIPIENT_CHIP_TAG_PREFIX$label-$i"),
                onAddToAgenda = onAddToAgenda,
            ) {
                // Removing a chip keeps the current draft, so text being typed is not lost.
                emit(chips.filterIndexed { idx, _ -> idx != i }, draft)
            }
        }
        // Caixa que reúne o campo de texto e o menu de sugestões.
        Box(Modifier.weight(1f).widthIn(min = 160.dp).padding(vertical = 4.dp)) {
            // The value includes the draft, so the placeholder disappears as soon as any non-blank
            // text is typed.
            if (value.isEmpty() && placeholder != null) {
                Text(
                    placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            BasicTextField(
                value = draft,
                onValueChange = { nv ->
                    if (',' in nv || ';' in nv) {
                        // Every segment before the last separator becomes chips and the text after
                        // it stays as the draft; pasting "a@x;b@y;c" adds a@x and b@y as chips and
                        // leaves "c" in the field, and typing "a@x," leaves an empty draft.
                        val parts = nv.split(',', ';')
                        emit(chips + parts.dropLast(1).flatMap { Addresses.split(it) }, parts.last().trimStart())
                    } else emit(chips, nv)
                },
                modifier = Modifier
                    .semantics { contentDescription = label }
                    // Ao sair do campo, confirma o que estiver no rascunho; do contrário o trecho
                    // digitado se perde.
                    .onFocusChanged { fs ->
                        if (focused && !fs.isFocused) commit()
                        // Assigned after the commit check, so the old value still shows that the
                        // field has just lost focus.
                        focused = fs.isFocused
                    }
                    .onPreviewKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // The menu branches come first, so Enter and Tab pick the highlighted
                        // suggestion instead of committing the raw text while the menu is shown.
                        val items = suggestionState.items
                        when {
                            suggestionState.open && ev.key == Key.DirectionDown -> {
                                // Wraps around: with 3 items, Down from index 2 goes to 0.
                                suggestionState.highlighted = (suggestionState.highlighted + 1) % items.size
                                true
                            }
                            suggestionState.open && ev.key == Key.DirectionUp -> {
                                // Adding the size before the modulo keeps the result non-negative;
                                // with 3 items, Up from 0 gives (0 - 1 + 3) % 3 = 2.
                                suggestionState.highlighted =
                                    (suggestionState.highlighted - 1 + items.size) % items.size
                                true
                            }
                            suggestionState.open && (ev.key == Key.Enter || ev.key == Key.Tab) -> {
                                // getOrNull ignores a highlight that is past the end of the list,
                                // but the key is still consumed.
                                items.getOrNull(suggestionState.highlighted)?.let { emit(chips + it.recipient(), "") }
                                true
                            }
                            suggestionState.open && ev.key == Key.Escape -> {
                                // Only hides the menu; the next draft or focus change resets
                                // closed in rememberSuggestions.
                                suggestionState.closed = true
                                true
                            }
                            (ev.key == Key.Enter || ev.key == Key.Tab) && draft.isNotBlank() -> {
                                // Consuming Tab here keeps focus in the field while a draft is
                                // turned into chips.
                                commit()
                                true
                            }
                            ev.key == Key.Backspace && draft.isEmpty() && chips.isNotEmpty() -> {
                                // Backspace on an empty field removes the last chip as a whole.
                                emit(chips.dropLast(1), "")
                                true
                            }
                            else -> false
                        }
                    },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
            // Picking with the mouse does the same as Enter: it appends the suggestion's recipient
            // and clears the draft.
            SuggestionMenu(list = suggestionState, onPick = { s -> emit(chips + s.recipient(), "") })
        }
    }
}

/**
 * Sugestões após uma pausa curta; os endereços que já são chips ficam de fora.
 */
@Composable
private fun rememberSuggestions(
    draft: String,
    focused: Boolean,
    chips: List<String>,
    suggest: suspend (String) -> List<ContactSuggestion>,
): SuggestionList {
    // One state object per field instance, so the To, Cc and Bcc fields each keep their own list
    // and highlight.
    val state = remember { SuggestionList() }
    // Keyed on draft and focus, so each keystroke restarts the effect and cancels any pending
    // delay or query.
    LaunchedEffect(draft, focused) {
        state.closed = false
        val q = draft.trim()
        // A blurred field or a blank query clears the list right away, without waiting for the
        // delay.
        if (!focused || q.isEmpty()) {
            state.items = emptyList()
            return@LaunchedEffect
        }
        delay(SUGGEST_DELAY_MS)
        // Chips that fail to parse are skipped; the others are lowercased so the filter ignores
        // case.
        val taken = chips.mapNotNull { Addresses.one(it)?.address?.lowercase() }.toSet()
        // Cancellation is rethrown so a restarted effect stops at once; any other failure from
        // suggest produces an empty list.
        state.items = runCatching { suggest(q) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
            .filter { it.email.lowercase() !in taken }
        // Every new result list starts with its first entry highlighted.
        state.highlighted = 0
    }
    return state
}

/** Menu de autocomplete do destinatário. */
@Composable
private fun SuggestionMenu(
    list: SuggestionList,
    onPick: (ContactSuggestion) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    AppMenu(expanded = list.open, onDismiss = { list.closed = true }, false) {
        list.items.forEachIndexed { i, s ->
            CompactMenuItem(
                modifier = Modifier.testTag("$RECIPIENT_SUGGESTION_TAG_PREFIX$i"),
                selected = i == list.highlighted,
                onClick = { onPick(s) },
                leadingIcon = {
                    FaIcon(
                        if (s.source == "contact") FaGlyph.AddressCard else FaGlyph.ClockRotateLeft,
                        null,
                        tint = colors.primary,
                    )
                },
                text = {
                    Column {
                        // Shows the name when it is not blank, otherwise the email; the email then
                        // appears as a second line only when a name was shown.
                        Text(s.name?.takeIf { it.isNotBlank() } ?: s.email, fontWeight = FontWeight.Medium)
                        if (!s.name.isNullOrBlank()) {
                            Text(
                                s.email,
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        }
    }
}

/** Pílula (chip) de um destinatário; clicar no nome abre um menu de ações. */
@Composable
private fun RecipientChip(
    part: String,
    modifier: Modifier,
    onAddToAgenda: (Address) -> Unit,
    onRemove: () -> Unit,
) {
    // A null result marks the chip as invalid, which switches it to error colors and changes its
    // tooltip.
    val addr = Addresses.one(part)
    val colors = MaterialTheme.colorScheme
    var menu by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (addr == null) colors.errorContainer else colors.secondaryContainer,
            contentColor = if (addr == null) colors.onErrorContainer else colors.onSecondaryContainer,
        ) {
            // Clicar no nome abre o menu; o botão ao lado remove o destinatário.
            Row(
                Modifier
                    .padding(start = 10.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // O endereço completo fica no tooltip.
                Tip(addr?.display() ?: "Endereço inválido: $part") {
                    Text(
                        addr?.let { it.name ?: it.address } ?: part,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .widthIn(max = 260.dp)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { menu = true },
                    )
                }
                // The remove button carries its own description that names the part, so each
                // chip's button can be told apart.
                Tip("Remover") {
                    Box(
                        Modifier
                            .padding(start = 4.dp)
                            .size(20.dp)
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable(onClick = onRemove)
                            .semantics { contentDescription = "Remover $part" },
                        contentAlignment = Alignment.Center,
                    ) {
                        FaIcon(FaGlyph.Xmark, null, size = MaterialTheme.typography.labelSmall.fontSize)
                    }
                }
            }
        }

        // The actions menu is attached to the chip's box, so it opens next to the chip that was
        // clicked.
        AppMenu(expanded = menu, onDismiss = { menu = false }) {
            if (addr != null) {
                // Adding to the agenda and copying need a parsed address, so an invalid chip
                // offers only removal.
                CompactMenuItem(onClick = { menu = false; onAddToAgenda(addr) }, leadingIcon = { FaIcon(FaGlyph.AddressCard, null) }, text = { Text("Adicionar à agenda") })
                CompactMenuItem(onClick = { menu = false; copyTextToClipboard(addr.address) }, leadingIcon = { FaIcon(FaGlyph.Copy, null) }, text = { Text("Copiar endereço") })
            }
            // Each action closes the menu before running its callback.
            CompactMenuItem(onClick = { menu = false; onRemove() }, leadingIcon = { FaIcon(FaGlyph.TrashCan, null) }, text = { Text("Remover da lista") })
        }
    }
}

/**
 * Chip tags are this prefix plus the field label, a hyphen and the chip index, for example
 * "recipient-chip-To-0" for a field labeled "To".
 */
const val RECIPIENT_CHIP_TAG_PREFIX: String = "recipient-chip-"
/**
 * Suggestion tags are this prefix plus the row index only, so they are the same in every recipient
 * field.
 */
const val RECIPIENT_SUGGESTION_TAG_PREFIX: String = "recipient-suggestion-"
