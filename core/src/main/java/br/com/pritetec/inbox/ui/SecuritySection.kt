/*
 * Renders the account's security settings as two Compose cards: one for changing the password and
 * one for listing and disconnecting connected devices. The password card keeps the three typed
 * fields and a success flag in remembered state, checks length and match locally with
 * newPasswordProblem, and only then hands the change to its form runner. The devices card loads
 * the list in an effect that reruns whenever a reload counter or a live-reload key changes. A
 * single remembered RevokeAsk says which disconnect is waiting for a password, and closing that
 * confirmation with a change bumps the counter so the list reloads.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ConnectedDevice
import br.com.pritetec.inbox.api.deviceLabel
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.admin.liveReloadKey
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

// Test tags.
const val PASSWORD_CURRENT_TAG = "password-current"
const val PASSWORD_NEW_TAG = "password-new"
const val PASSWORD_AGAIN_TAG = "password-again"
const val REVOKE_PASSWORD_TAG = "revoke-password"

/**
 * Gives each device card its own tag from its id, so device 7 gets "device-7"; DeviceCard applies
 * it.
 */
fun deviceTag(id: Long): String = "device-$id"

/**
 * One limit feeds the check, the help text and the field's supporting text, so all three always
 * agree.
 */
private const val MIN_PASSWORD = 10
private const val NOT_FOUND = 404

// The account's security: changing the WeS Inbox password and managing the connected devices.
@Composable
fun SecuritySection(app: AppController, platform: PlatformActions) {
    PasswordCard(app)
    DevicesCard(app, platform)
}

// null when the new password may be sent; otherwise the reason to show the user.
fun newPasswordProblem(next: String, again: String): String? = when {
    // Length is checked before the match, so next="abc" with again="xyz" reports the length
    // message, not the mismatch; length counts UTF-16 chars.
    next.length < MIN_PASSWORD -> "A senha nova precisa ter pelo menos $MIN_PASSWORD caracteres."
    next != again -> "A repetição não confere com a senha nova."
    else -> null
}

@Composable
private fun PasswordCard(controller: AppController) {
    // The runner holds busy and error for this card only; the device cards use their own runners.
    val runner = rememberFormRunner()
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    SectionCard("Senha do WeS Inbox", icon = FaGlyph.Key,
        subtitle = "A de entrar no app, não a das caixas de e-mail",
        help = { InfoText("A senha nova precisa ter pelo menos $MIN_PASSWORD caracteres.") }) {
        InfoText(
            "Trocar a senha desconecta os outros aparelhos e os agentes de IA conectados; este " +
                "aparelho continua conectado.",
        )
        // Every edit clears done, so the success banner disappears as soon as the user starts
        // typing again.
        Field("Senha atual", current.value, { current.value = it; done.value = false },
            modifier = Modifier.fillMaxWidth().testTag(PASSWORD_CURRENT_TAG),
            password = true)
        Field("Senha nova", next.value, { next.value = it; done.value = false },
            modifier = Modifier.fillMaxWidth().testTag(PASSWORD_NEW_TAG),
            password = true, supporting = "Pelo menos $MIN_PASSWORD caracteres")
        Field("Repita a senha nova", confirm.value, { confirm.value = it; done.value = false },
            modifier = Modifier.fillMaxWidth().testTag(PASSWORD_AGAIN_TAG),
            password = true)
        // The button needs all three fields non-empty and no request running; length and match are
        // checked only on click, so the user sees the reason instead of a disabled button.
        val ready = !runner.busy && current.value.isNotEmpty() && next.value.isNotEmpty() &&
            confirm.value.isNotEmpty()
        // When a problem exists, the let block's assignment makes let return Unit, which is
        // non-null, so the elvis branch is skipped; only a null problem reaches runner.run.
        Button(onClick = {
            newPasswordProblem(next.value, confirm.value)?.let { runner.error = it }
                ?: runner.run { changePasswordAction(controller, current, next, confirm, done) }
        }, enabled = ready) {
            Text(if (runner.busy) "Trocando…" else "Trocar a senha")
        }
        // Shows both local validation messages and errors set by the runner, in one banner.
        runner.error?.let { ResultBanner(it, ok = false) }
        if (done.value) ResultBanner(
            "Senha trocada. Os outros aparelhos e os agentes de IA foram desconectados e " +
                "entram de novo com a senha nova.",
            ok = true,
        )
    }
}

@Composable
private fun DevicesCard(controller: AppController, platform: PlatformActions) {
    val runner = rememberFormRunner()
    // Stays null until the first load finishes, which is why the card subtitle shows no count
    // until then.
    val devices = remember { mutableStateOf<List<ConnectedDevice>?>(null) }
    val unreachable = remember { mutableStateOf(false) }
    // bumped after a revoke to reload the list
    val reloadSeq = remember { mutableIntStateOf(0) }
    // which revoke is being confirmed: the device id, or "all the others" (null id)
    val confirming = remember { mutableStateOf<RevokeAsk?>(null) }

    val liveTick = liveReloadKey(controller, "devices")
    // Restarts, and reloads through the runner, whenever reloadSeq is bumped or liveTick changes.
    LaunchedEffect(reloadSeq.intValue, liveTick) {
        runner.run { loadDevices(controller, devices, unreachable) }
    }

    val list = devices.value.orEmpty()
    // With 3 devices, one of them current, others is 2: the bulk button appears and its
    // confirmation reads "os outros 2 aparelhos".
    val others = list.count { !it.current }
    // Closes whichever confirmation is open; passing true also bumps reloadSeq, which relaunches
    // the load effect.
    val onConfirmClose: (Boolean) -> Unit = { reloaded ->
        confirming.value = null
        if (reloaded) reloadSeq.intValue += 1
    }

    SectionCard("Aparelhos conectados", icon = FaGlyph.Laptop, subtitle = devices.value?.size?.toString(),
        help = { InfoText("Aparelhos com sessão aberta no WeS Inbox.") }) {
        if (unreachable.value) {
            InfoText("O servidor ainda não tem a lista de aparelhos: atualize o servidor.")
        }
        InfoText(
            "Cada entrada no WeS Inbox, no computador ou no celular, fica aqui até sair. " +
                "Não reconhece algum? Desconecte e troque a senha.",
        )
        runner.error?.let { ResultBanner(it, ok = false) }
        for (device in list) {
            // Only the card whose id matches the pending ask gets the confirmation, nested under
            // that device.
            val asking = confirming.value?.takeIf { it.id == device.id }
            DeviceCard(platform, device,
                onRevoke = {
                    confirming.value = RevokeAsk(device.id,
                        deviceLabel(device.platform, device.name))
                }) {
                if (asking != null) RevokeConfirm(controller, asking, onConfirmClose)
            }
        }
        // The bulk option is offered only when more than one other device exists; with exactly
        // one, its own card's button is enough.
        if (others > 1) {
            // A null id marks the bulk request, so it never matches a device card.
            val asking = confirming.value?.takeIf { it.id == null }
            if (asking == null) {
                OutlinedButton(onClick = {
                    confirming.value = RevokeAsk(null, "os outros $others aparelhos")
                }) { Text("Desconectar todos os outros aparelhos") }
            } else {
                RevokeConfirm(controller, asking, onConfirmClose)
            }
        }
    }
}

@Composable
private fun DeviceCard(
    platform: PlatformActions,
    d: ConnectedDevice,
    onRevoke: () -> Unit,
    extra: @Composable () -> Unit,
) {
    SectionCard(deviceLabel(d.platform, d.name), modifier = Modifier.testTag(deviceTag(d.id)),
        icon = FaGlyph.Laptop, subtitle = deviceSubtitle(platform, d), nested = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The current device shows a chip instead of a disconnect button, so this device
            // cannot be revoked from its own entry.
            if (d.current) {
                Chip("Este aparelho")
            } else {
                TextButton(onClick = onRevoke) { Text("Desconectar") }
            }
        }
        // Slot filled by DevicesCard with the revoke confirmation, or with nothing.
        extra()
    }
}

// When it connected and when it was last used.
private fun deviceSubtitle(platform: PlatformActions, d: ConnectedDevice): String =
    listOfNotNull(
        d.createdAt.takeIf { it.isNotBlank() }?.let { "entrou em ${platform.formatDateTime(it, short = true)}" },
        d.lastSeenAt?.let { "último uso ${platform.formatDateTime(it, short = true)}" },
    ).joinToString(" · ")

// Asks for the WeS Inbox password before disconnecting one device or all the others.
@Composable
private fun RevokeConfirm(
    controller: AppController,
    ask: RevokeAsk,
    onClose: (changed: Boolean) -> Unit,
) {
    // Errors from the disconnect appear inside this confirmation, not in the devices card.
    val runner = rememberFormRunner()
    // Keyed on ask, so switching to another device or to the bulk request starts with an empty
    // password.
    val password = remember(ask) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        InfoText("Para desconectar ${ask.label}, digite a sua senha do WeS Inbox.")
        Field("Senha atual", password.value, { password.value = it },
            modifier = Modifier.fillMaxWidth().testTag(REVOKE_PASSWORD_TAG),
            password = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val ready = !runner.busy && password.value.isNotEmpty()
            // The action receives onClose and the password state, so closing and reloading are
            // left to it.
            Button(onClick = { runner.run { revokeConfirmAction(ask, controller, onClose, password) } },
                enabled = ready,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                )) {
                Text(if (runner.busy) "Desconectando…" else "Desconectar")
            }
            // Cancelling closes with false, so the list is not reloaded.
            TextButton(onClick = { onClose(false) }) { Text("Cancelar") }
        }
        runner.error?.let { ResultBanner(it, ok = false) }
    }
}
