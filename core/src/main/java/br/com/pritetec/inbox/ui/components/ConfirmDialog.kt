/*
 * Shows a keyboard-operable confirmation dialog whose two buttons, Cancel and the confirm option,
 * always have one marked as the current choice in the int state `chosen`. The many alias
 * parameters collapse into one set of locals, which drive both the key handlers (`toggle`,
 * `submit`, and dismissal through `DialogKeys`) and the button rendering. Width decides whether
 * the heading and buttons sit in a row or a centred column. A retrying focus request moves focus
 * to the dialog root, so key events reach the root's handler.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/** Tag da raiz do diálogo para testes. */
const val CONFIRM_DIALOG_TAG = "confirm-dialog"

/** Largura abaixo da qual o diálogo usa o layout empilhado. */
private val NARROW_WIDTH = 440.dp

/**
 * Focus is tried at most 10 times, each try waiting one frame and then 30 ms after a failure, so
 * the retries give up after roughly 300 ms plus ten frames.
 */
private const val FOCUS_TRIES = 10
private const val FOCUS_RETRY_MS = 30L

/**
 * Diálogo de confirmação operável pelo teclado: alterna entre Cancelar e a confirmação, aciona a opção
 * escolhida ou fecha.
 *
 * Outros nomes, como as telas os passam: [confirm], [confirmText] e [accept] = [confirmLabel];
 * [onAccept] = [onConfirm]; [onClose] = [onDismiss]; [body], [message], [detail], [caution] e
 * [supporting] = [text]; [confirmIcon] e [confirmGlyph] = [icon]; [danger] = [destructive];
 * [enabled] = [confirmEnabled]; [auxContent] = [content].
 */
@Composable
fun ConfirmDialog(
  title: String,
  confirmLabel: String = "Confirmar",
  onConfirm: () -> Unit = {},
  onDismiss: () -> Unit = {},
  text: String? = null,
  icon: FaGlyph? = null,
  destructive: Boolean = false,
  confirmEnabled: Boolean = true,
  cancelChosen: Boolean = false,
  confirm: String = confirmLabel,
  confirmText: String = confirm,
  accept: String = confirmText,
  onAccept: () -> Unit = onConfirm,
  onClose: () -> Unit = onDismiss,
  body: String? = text,
  message: String? = body,
  detail: String? = message,
  caution: String? = detail,
  supporting: String? = caution,
  confirmIcon: FaGlyph? = icon,
  confirmGlyph: FaGlyph? = confirmIcon,
  danger: Boolean = destructive,
  enabled: Boolean = confirmEnabled,
  auxContent: @Composable (() -> Unit)? = null,
  content: @Composable (() -> Unit)? = auxContent,
) {
  // The locals shadow the parameters with the last alias in each default chain, so passing any
  // single alias works. For example, `ConfirmDialog("t", message = "x")` leaves `text` and `body`
  // null, while `detail`, `caution` and `supporting` default to "x", so `text` becomes "x". If two
  // aliases are passed, the later one in the chain wins.
  val confirmLabel = accept
  val onConfirm = onAccept
  val onDismiss = onClose
  val text = supporting
  val icon = confirmGlyph
  val destructive = danger
  val confirmEnabled = enabled
  // The initial choice is computed once. Cancel is preselected when confirming is disabled or the
  // caller asks for it; a later change to `confirmEnabled` does not reset `chosen`.
  var chosen by remember { mutableIntStateOf(if (!confirmEnabled || cancelChosen) CANCEL else CONFIRM) }
  val focusRequester = rememberDialogFocus()
  // Toggling goes to Confirm only from Cancel and only while confirming is enabled; every other
  // case lands on Cancel. So with `confirmEnabled = false`, the choice stays on Cancel however
  // often it toggles.
  val toggle = remember(confirmEnabled) { { chosen = if (chosen != CONFIRM && confirmEnabled) CONFIRM else CANCEL } }
  // Submitting runs `onConfirm` only when Confirm is chosen and enabled; any other state
  // dismisses. A disabled confirm therefore can never fire from the keyboard.
  val submit = remember(confirmEnabled, onConfirm, onDismiss) {
    { if (chosen == CONFIRM && confirmEnabled) onConfirm() else onDismiss() }
  }
  val keys = DialogKeys(toggle, submit, onDismiss)
  var rootFocused by remember { mutableStateOf(false) }
  OpenModals.Track()

  // Back presses and outside taps go through `onDismissRequest`, so they reach the same
  // `onDismiss` as the Cancel button.
  Dialog(onDismissRequest = onDismiss, properties = appDialogProperties(false)) {
    BoxWithConstraints(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
      // `maxWidth` is measured inside the 16 dp padding, so a 460 dp window gives 428 dp, which is
      // below 440 dp, and the dialog stacks. Wider windows clamp the card between 360 dp and 520
      // dp.
      val isNarrow = maxWidth < NARROW_WIDTH
      val shape = RoundedCornerShape(20.dp)
      val cs = MaterialTheme.colorScheme

      // Raiz focável: recebe o foco inicial e roteia as teclas que um campo do conteúdo não usou.
      Surface(
        modifier = (if (isNarrow) Modifier.fillMaxWidth() else Modifier.widthIn(min = 360.dp, max = 520.dp))
          .testTag(CONFIRM_DIALOG_TAG)
          .focusRequester(focusRequester)
          .onFocusChanged { rootFocused = it.isFocused }
          .focusable()
          // Com o foco num campo do conteúdo, só o Esc vale aqui: o espaço e as setas são do campo
          // (o texto chega ao campo por outro evento, e a tecla pressionada sobe até aqui).
          .onKeyEvent { e -> (rootFocused || e.key == Key.Escape) && keys.handle(e) },
        shape = shape,
        color = cs.surface,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
      ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
          // Without an explicit icon, the heading shows a trash can for destructive dialogs and a
          // question mark otherwise.
          DialogHeading(
            title = title,
            icon = icon ?: if (destructive) FaGlyph.TrashCan else FaGlyph.CircleQuestion,
            destructive = destructive,
            stacked = isNarrow,
          )
          if (text != null) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant)
          }
          // Caller content sits between the supporting text and the buttons. Keys that its fields
          // leave unconsumed only reach the root handler when they are Esc.
          if (content != null) content()
          val buttons = DialogButtonState(confirmLabel, chosen, destructive, confirmEnabled)
          // Clicking a button calls its callback directly, whatever `chosen` holds. `chosen` only
          // changes which button is drawn solid and what the keyboard submits.
          if (isNarrow) {
            StackedButtons(buttons, onConfirm, onDismiss)
          } else {
            DialogButtons(buttons, onConfirm, onDismiss)
          }
        }
      }
    }
  }
}

/** Solicita o foco do diálogo com retentativa. */
@Composable
private fun rememberDialogFocus(): FocusRequester {
  val requester = remember { FocusRequester() }
  LaunchedEffect(Unit) {
    // Each try first waits for a frame so the dialog window and its focus target can be laid out.
    // The effect ends at the first request that reports success.
    repeat(FOCUS_TRIES) {
      withFrameNanos { }
      // An exception from `requestFocus`, such as the requester not yet being attached, counts as
      // a failed try instead of crashing the effect.
      if (runCatching { requester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
      delay(FOCUS_RETRY_MS)
    }
  }
  return requester
}

@Composable
private fun DialogHeading(title: String, icon: FaGlyph, destructive: Boolean, stacked: Boolean) {
  val cs = MaterialTheme.colorScheme
  // The badge is built once as a lambda so both heading layouts share the same circle, colours and
  // icon size.
  val badge: @Composable () -> Unit = {
    Box(
      Modifier.size(44.dp).clip(CircleShape)
        .background(if (destructive) cs.errorContainer else cs.primaryContainer),
      contentAlignment = Alignment.Center,
    ) {
      FaIcon(
        icon,
        null,
        fontSize = MaterialTheme.typography.titleLarge.fontSize,
        color = if (destructive) cs.error else cs.primary,
      )
    }
  }
  // The narrow layout centres the badge above a smaller, centred title. The wide layout puts them
  // side by side, with the title in `titleLarge`.
  if (stacked) {
    Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      badge()
      Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = cs.onSurface,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
      )
    }
  } else {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
      badge()
      Text(
        title,
        style = MaterialTheme.typography.titleLarge,
        color = cs.onSurface,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}

@Composable
private fun DialogButtons(s: DialogButtonState, onConfirm: () -> Unit, onDismiss: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().padding(top = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The weighted spacer takes up the free width, pushing both buttons to the end, with Cancel
    // before the confirm option.
    Spacer(Modifier.weight(1f))
    ChoiceButton("Cancelar", s.chosen == CANCEL, destructive = false, enabled = true, onClick = onDismiss)
    ChoiceButton(s.confirmLabel, s.chosen == CONFIRM, destructive = s.destructive, enabled = s.confirmEnabled, onClick = onConfirm)
  }
}

@Composable
private fun StackedButtons(s: DialogButtonState, onConfirm: () -> Unit, onDismiss: () -> Unit) {
  Column(
    Modifier.fillMaxWidth().padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // When stacked, the confirm option comes first and Cancel below it, both full width. Cancel is
    // always enabled, so the dialog can always be closed.
    ChoiceButton(s.confirmLabel, s.chosen == CONFIRM, s.destructive, s.confirmEnabled, onConfirm, Modifier.fillMaxWidth())
    ChoiceButton("Cancelar", s.chosen == CANCEL, destructive = false, enabled = true, onClick = onDismiss, modifier = Modifier.fillMaxWidth())
  }
}

/** Botão de escolha: a opção escolhida é sólida, as demais são contornadas. */
@Composable
private fun ChoiceButton(
  label: String,
  chosen: Boolean,
  destructive: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val cs = MaterialTheme.colorScheme
  // Destructive buttons use the error colour, both as the solid fill and as the outlined label
  // colour.
  val tone = if (destructive) cs.error else cs.primary
  val labelText: @Composable () -> Unit = {
    Text(
      label,
      fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Medium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
  // Only the chosen option is filled; the other is outlined with a neutral border. The label keeps
  // to one line and ends in an ellipsis, so long labels cannot grow the button height.
  if (chosen) {
    Button(
      onClick = onClick,
      enabled = enabled,
      modifier = modifier,
      colors = ButtonDefaults.buttonColors(
        containerColor = tone,
        contentColor = if (destructive) cs.onError else cs.onPrimary,
      ),
    ) { labelText() }
  } else {
    OutlinedButton(
      onClick = onClick,
      enabled = enabled,
      modifier = modifier,
      colors = ButtonDefaults.outlinedButtonColors(
        contentColor = if (destructive) tone else cs.onSurface,
      ),
      border = BorderStroke(1.dp, cs.outlineVariant),
    ) { labelText() }
  }
}

/**
 * These ints are the only values `chosen` takes. `toggle` and `submit` compare against `CONFIRM`,
 * so any value other than 1 behaves as Cancel.
 */
private const val CANCEL = 0
private const val CONFIRM = 1
