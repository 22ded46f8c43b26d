/*
 * Top-bar composables for the main screen: a brand logo with the realtime connection status, a
 * chip summarising the outbox, the new-message button, and the avatar that opens the account menu,
 * plus the initials helper it uses. Each composable reads MainViewModel state through
 * collectAsState, so it recomposes when the realtime status, the queue version or the session
 * state emits. User actions go back through the view model: newMessage, openTool (sometimes after
 * writing a sub-tab request), preference toggles, and a logout that runs only after a confirmation
 * dialog.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.agentui.SubTabRequest
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.send.OutboxAlert
import br.com.pritetec.inbox.send.OutboxSection
import br.com.pritetec.inbox.send.OutboxSections
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.theme.BrandLogo
import br.com.pritetec.inbox.ui.theme.LocalExtraColors

import kotlinx.coroutines.launch

val SEARCH_FIELD_MIN_WINDOW: Dp = 980.dp
val NEW_MESSAGE_LABEL_MIN_WINDOW: Dp = 720.dp
val TIGHT_TOP_BAR: Dp = 420.dp

/**
 * These tags are applied with Modifier.testTag below, so UI tests can find the status row, the
 * outbox chip and the avatar.
 */
const val CONNECTION_STATUS_TAG = "connection-status"
const val OUTBOX_BUTTON_TAG = "outbox-button"
const val USER_MENU_TAG = "user-menu"

private val ONLINE_GREEN = Color(0xFF2E9D5B)
/**
 * The two stops of the linear gradient behind the avatar initials.
 */
private val AVATAR_COLORS = listOf(Color(0xFF5B8DEF), Color(0xFF8B5CF6))

@Composable
fun BrandWithStatus(vm: MainViewModel) {
    val rt by vm.app.realtime.status.collectAsState()
    // Lembra se já conectou uma vez, para mostrar "reconectando" em vez de "conectando".
    var everConnected by remember { mutableStateOf(false) }
    // The flag is written during composition and never reset, so it stays true for as long as this
    // composable remains composed. The sequence Connecting, Connected, Connecting shows
    // "conectando…", then "conectado", then "reconectando…".
    if (rt == RealtimeStatus.Connected) everConnected = true
    val colors = MaterialTheme.colorScheme
    // The when covers all three statuses with no else branch. Its Pair is destructured into the
    // label text and its colour.
    val (label, color) = when (rt) {
        RealtimeStatus.Connected -> "conectado" to colors.onSurfaceVariant
        RealtimeStatus.Connecting ->
            (if (everConnected) "reconectando\u2026" else "conectando\u2026") to LocalExtraColors.current.attention
        RealtimeStatus.Disconnected -> "desconectado" to colors.error
    }
    BrandLogo(26.dp) {
        Row(
            Modifier.testTag(CONNECTION_STATUS_TAG),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the connected state gets the green dot. Every other state is shown with bold
            // text in the attention or error colour.
            if (rt == RealtimeStatus.Connected) {
                Box(
                    Modifier.padding(end = 4.dp)
                        .size(6.dp)
                        .background(ONLINE_GREEN, CircleShape)
                )
            }
            Text(
                label,
                color = color,
                fontWeight = if (rt == RealtimeStatus.Connected) FontWeight.Normal else FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun OutboxPendingChip(vm: MainViewModel, onClick: () -> Unit) {
    val queueVersion by vm.app.queue.version.collectAsState()
    // Keyed on the queue's version, so outboxItems and badge run again only when the version value
    // changes. Any other recomposition reuses the cached list of stages.
    val stages = remember(queueVersion) {
        vm.app.queue.outboxItems().map { vm.app.queue.badge(it).stage }
    }
    // When the summary alert is None, the function returns before composing anything, so the chip
    // takes no space in the bar.
    val alert = OutboxSections.alert(stages)
    if (alert == OutboxAlert.None) return
    // Only stages whose section is Pending are counted. With three items, one pending and two in
    // another section, the label reads "1 na Saída", or "1 com problema na Saída" when the alert
    // is Problem.
    val pending = stages.count { OutboxSections.section(it) == OutboxSection.Pending }
    val problem = alert == OutboxAlert.Problem
    // A Problem alert uses the error-container colour pair. Any other visible alert uses the
    // attention colour on a 14% alpha tint of itself.
    val fg = if (problem) MaterialTheme.colorScheme.onErrorContainer else LocalExtraColors.current.attention
    val bg = if (problem) MaterialTheme.colorScheme.errorContainer
    else LocalExtraColors.current.attention.copy(alpha = 0.14f)
    Tip("Abrir a Sa\u00edda") {
        val shape = RoundedCornerShape(14.dp)
        // The clip comes before clickable, so the press indication stays inside the same 14dp
        // rounded shape that the Surface draws.
        Surface(
            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .testTag(OUTBOX_BUTTON_TAG),
            shape = shape,
            color = bg,
        ) {
            Text(
                if (problem) "$pending com problema na Sa\u00edda" else "$pending na Sa\u00edda",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                color = fg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun NewMessageButton(vm: MainViewModel, iconOnly: Boolean) {
    Tip(withShortcut("Nova mensagem", ShortcutAction.NewMessage)) {
        Button(
            onClick = { vm.newMessage() },
            modifier = Modifier.heightIn(min = 38.dp)
                .then(if (iconOnly) Modifier.defaultMinSize(minWidth = 1.dp) else Modifier),
            contentPadding = PaddingValues(horizontal = if (iconOnly) 12.dp else 16.dp, vertical = 2.dp),
        ) {
            FaIcon(
                FaGlyph.PenToSquare,
                if (iconOnly) "Nova mensagem" else null,
                size = MaterialTheme.typography.labelLarge.fontSize,
            )
            if (!iconOnly) {
                Text(
                    "Nova mensagem",
                    modifier = Modifier.padding(start = 8.dp),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Composable
fun UserMenu(vm: MainViewModel) {
    // Observado para o nome e as iniciais seguirem o perfil salvo em Minha conta.
    vm.app.session.state.collectAsState().value
    val user = vm.app.session.user
    var menu by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    Box {
        // The tooltip falls back to "Minha conta" when there is no user or the user has no name.
        Tip(user?.name ?: "Minha conta") {
            Box(
                Modifier.size(36.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(AVATAR_COLORS))
                    .clickable { menu = true }
                    .testTag(USER_MENU_TAG),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initials(user?.name ?: user?.email ?: "?"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        AppMenu(menu, { menu = false }) {
            // Remembered so that every menu item receives the same close lambda across
            // recompositions.
            val close = remember { { menu = false } }
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(
                    user?.name ?: "",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    user?.email ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            HorizontalDivider()
            MenuItem("Minha conta\u2026", FaGlyph.CircleUser) {
                vm.openTool(ToolKind.MyAccount)
                close()
            }
            MenuItem("Agentes de IA conectados\u2026", FaGlyph.Robot) {
                // The sub-tab request is written before openTool, so it is already set when the My
                // account tool opens.
                vm.app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0L, "agentes")
                vm.openTool(ToolKind.MyAccount)
                close()
            }
            MenuItem("Senha e aparelhos\u2026", FaGlyph.Shield) {
                vm.app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0L, "seguranca")
                vm.openTool(ToolKind.MyAccount)
                close()
            }
            HorizontalDivider()
            MenuItem("Apar\u00eancia\u2026", FaGlyph.TextSize) {
                vm.openTool(ToolKind.Appearance)
                close()
            }
            // Atalhos de teclado não fazem sentido no Android.
            if (currentPlatform() != Platform.Android) {
                MenuItem("Atalhos de teclado\u2026", FaGlyph.Keyboard) {
                    vm.openTool(ToolKind.Shortcuts)
                    close()
                }
            }
            // Both preferences are read when the menu content composes. Each toggle writes the
            // negation of the value read then and closes the menu, so the next opening reads the
            // stored value. The defaults are "not paused" and "toast on".
            val paused = vm.prefs.bool("notifications_paused", false)
            CheckedItem("Pausar notifica\u00e7\u00f5es", paused) {
                vm.prefs.setBool("notifications_paused", !paused)
                close()
            }
            val toast = vm.prefs.bool("new_mail_toast", true)
            CheckedItem("Avisar e-mails de outras caixas", toast) {
                vm.prefs.setBool("new_mail_toast", !toast)
                close()
            }
            HorizontalDivider()
            // This item only closes the menu and raises the confirmation flag. Logging out happens
            // solely in the dialog's confirm action.
            MenuItem("Sair desta conta", FaGlyph.RightFromBracket) {
                confirmLogout = true
                close()
            }
        }
    }
    if (confirmLogout) {
        ConfirmDialog(
            "Sair da conta?",
            "Sair",
            {
                confirmLogout = false
                // The dialog is dismissed first, then the logout runs on the app-level scope
                // rather than a composition scope. This way it is not cancelled if this composable
                // leaves composition.
                vm.app.scope.launch { logoutFromUserMenu(vm) }
            },
            { confirmLogout = false },
            "Este computador deixa de receber notifica\u00e7\u00f5es. Mensagens na fila de sa\u00edda continuam guardadas e saem no pr\u00f3ximo login.",
        )
    }
}

// Primeira letra do primeiro e do último nome; com um só nome, as duas primeiras letras.
fun initials(name: String): String {
    // The name is split only on the space character, and the blank filter drops empty pieces from
    // repeated or edge spaces. So "  ana  de souza " gives ["ana", "de", "souza"], and the result
    // is "AS".
    val parts = name.trim().split(' ').filter { it.isNotBlank() }
    return when {
        parts.size >= 2 -> "${parts.first().first()}${parts.last().first()}"
        // take(2) returns the whole piece when it is shorter, so "a" gives "A". Every branch's
        // result, including "?" for a blank name, is then uppercased.
        parts.size == 1 -> parts[0].take(2)
        else -> "?"
    }.uppercase()
}
