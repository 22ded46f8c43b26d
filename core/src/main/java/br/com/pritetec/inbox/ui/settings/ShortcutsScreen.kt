/*
 * Builds the keyboard-shortcut settings screen, listing each ShortcutAction under its
 * ShortcutGroup with its current chords and controls to remove, record, reset or reassign them.
 * ShortcutsScreen holds the shared state: the map collected from Shortcuts, the one action being
 * recorded and the problem from the last attempt. A key captured by Recorder goes through
 * checkChord, which returns either a new map to save or a problem to show under that row. Every
 * change, including restoring defaults, ends in save, which first clears recording and problem and
 * then passes the map to Shortcuts.save.
 */
package br.com.pritetec.inbox.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import br.com.pritetec.inbox.shortcuts.ShortcutGroup
import br.com.pritetec.inbox.shortcuts.ShortcutMap
import br.com.pritetec.inbox.shortcuts.Shortcuts
import br.com.pritetec.inbox.shortcuts.toChord
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ToolScreen

/** Tela de atalhos de teclado do app. */
@Composable
fun ShortcutsScreen(shortcuts: Shortcuts) {
    // Collected as state, so each new map emitted by shortcuts recomposes every row.
    val map by shortcuts.map.collectAsState()
    // Only one action records at a time: starting on another row replaces this value, and null
    // means no recorder is shown.
    var recording by remember { mutableStateOf<ShortcutAction?>(null) }
    // Holds why the last chord was rejected; it is cleared whenever recording starts or stops.
    var problem by remember { mutableStateOf<RecordProblem?>(null) }

    // Informa ao [ShortcutBridge] se há uma gravação em curso.
    DisposableEffect(recording) {
        // The effect is keyed on recording, so it reruns whenever recording starts, moves to
        // another action or stops, and the flag follows the current value.
        ShortcutBridge.recording = recording != null
        RecordingStopEffect()
    }

    // Clears both fields together, so a stale problem never outlives the recorder; it also serves
    // as the cancel handler for every row.
    fun stop() {
        recording = null
        problem = null
    }

    /** Grava o mapa e encerra a gravação. Todo caminho que altera a lista passa por aqui. */
    fun save(next: ShortcutMap) {
        stop()
        shortcuts.save(next)
    }

    // The header button saves a freshly built ShortcutMap through save, which also closes any
    // recorder that is open.
    ToolScreen(
        title = "Atalhos de teclado",
        icon = FaGlyph.Keyboard,
        action = { TextButton(onClick = { save(ShortcutMap()) }) { Text("Restaurar padrões") } },
    ) {
        InfoText(
            "Os atalhos valem em qualquer área do app, inclusive com o foco no e-mail ou no editor. " +
                "Os da lista só valem quando nenhum campo de texto usa a tecla. " +
                "Ctrl+B, I, U, K, C, V, X, Z e Y são da edição de texto.",
        )
        // Groups and the actions inside them both follow their enums' entry order, so the screen
        // order is the declaration order.
        ShortcutGroup.entries.forEach { group ->
            HorizontalDivider()
            Text(group.label, style = MaterialTheme.typography.titleSmall)
            ShortcutAction.entries.filter { it.group == group }.forEach { action ->
                val recordingHere = recording == action
                // The problem reaches only the row being recorded, so an error never appears under
                // another action. A chord that passes checkChord is saved at once, while a
                // rejected one stays on screen with the recorder still open.
                ShortcutRow(
                    action = action,
                    map = map,
                    recording = recordingHere,
                    problem = if (recordingHere) problem else null,
                    onStart = { recording = action; problem = null },
                    onCancel = ::stop,
                    onChord = { chord ->
                        when (val r = checkChord(map, action, chord)) {
                            is ChordCheck.Ok -> save(r.map)
                            is ChordCheck.Problem -> problem = r.problem
                        }
                    },
                    onSave = ::save,
                )
            }
        }
    }
}

@Composable
private fun ShortcutRow(
    action: ShortcutAction,
    map: ShortcutMap,
    recording: Boolean,
    problem: RecordProblem?,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onChord: (KeyChord) -> Unit,
    onSave: (ShortcutMap) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(action.label, modifier = Modifier.width(320.dp), style = MaterialTheme.typography.bodyLarge)
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Each chip removes its own chord by saving map.with(action, chords - chord). For
                // example, removing Ctrl+R from [Ctrl+R, F5] saves [F5].
                val chords = map.chords(action)
                if (chords.isEmpty()) InfoText("sem atalho")
                for (chord in chords) {
                    ChordChip(chord) { onSave(map.with(action, chords - chord)) }
                }
                // While this row records, the recorder box takes the place of the add button.
                if (recording) {
                    Recorder(onChord = onChord, onCancel = onCancel)
                } else {
                    TextButton(onClick = onStart) { Text("+ adicionar") }
                }
                // The per-action reset button appears only when isCustom reports a change for this
                // action.
                if (map.isCustom(action)) {
                    TextButton(onClick = { onSave(map.reset(action)) }) { Text("Restaurar") }
                }
            }
        }
        // Invalid shows only its message. Conflict also offers to take the chord over through
        // map.assign, or to cancel, which runs stop and drops the problem.
        when (problem) {
            is RecordProblem.Invalid -> ErrorText(problem.message)
            is RecordProblem.Conflict -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ErrorText("${problem.chord.label()} já é de “${problem.owner.label}”.")
                    // Going through onSave also ends the recording, because save calls stop before
                    // storing the map.
                    TextButton(onClick = { onSave(map.assign(problem.chord, action)) }) {
                        Text("Atribuir aqui e remover do outro")
                    }
                    TextButton(onClick = onCancel) { Text("Cancelar") }
                }
            }
            null -> {}
        }
    }
}

/**
 * Shows one chord as a small chip whose X button runs onRemove; the icon's content description
 * names the chord.
 */
@Composable
private fun ChordChip(chord: KeyChord, onRemove: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.small,
        color = colors.secondaryContainer,
        contentColor = colors.onSecondaryContainer,
    ) {
        Row(modifier = Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(chord.label(), style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = onRemove) {
                FaIcon(FaGlyph.Xmark, contentDescription = "Tirar ${chord.label()}")
            }
        }
    }
}

@Composable
private fun Recorder(onChord: (KeyChord) -> Unit, onCancel: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Focus is requested once, when the recorder enters composition. runCatching keeps a failed
    // request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } } // a caixa precisa do foco para receber as teclas
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Digite a combinação…",
            color = colors.primary,
            style = MaterialTheme.typography.labelLarge,
            // Consome toda tecla; só o KeyDown vira combinação.
            modifier = Modifier
                .testTag(SHORTCUT_RECORDER_TAG)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown) e.toChord()?.let(onChord)
                    // Returning true for every event, including KeyUp and keys that toChord
                    // rejects, keeps the keys from travelling further while the box has focus.
                    true
                }
                .border(1.dp, colors.primary, MaterialTheme.shapes.small)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        TextButton(onClick = onCancel) { Text("Cancelar") }
    }
}

/** Test tag da caixa que grava o atalho. */
const val SHORTCUT_RECORDER_TAG = "shortcut-recorder"

/** Valida uma combinação candidata para [action]. */
internal fun checkChord(map: ShortcutMap, action: ShortcutAction, chord: KeyChord): ChordCheck = when {
    // The checks run in order: unusable chords first, then keys reserved for text editing, so
    // either is reported as Invalid even when the chord is already bound.
    !chord.usable -> ChordCheck.Problem(
        RecordProblem.Invalid("Use Ctrl ou Alt junto (ou F1–F12, Delete, Esc, Insert, Home, End, PgUp, PgDn)."),
    )
    // A chord already bound to this action gives Ok with the same map, so saving it only closes
    // the recorder. Otherwise conflict names another owner, and only a chord with no owner is
    // appended to this action's list. For example, [Ctrl+R] plus F5 gives [Ctrl+R, F5].
    chord.reservedForEditing -> ChordCheck.Problem(
        RecordProblem.Invalid("${chord.label()} é da edição de texto (negrito, copiar, colar…)."),
    )
    // Já é desta ação: o mapa fica como está.
    chord in map.chords(action) -> ChordCheck.Ok(map)
    else -> map.conflict(chord, action)?.let { ChordCheck.Problem(RecordProblem.Conflict(chord, it)) }
        ?: ChordCheck.Ok(map.with(action, map.chords(action) + chord))
}
