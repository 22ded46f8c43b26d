/*
 * Renders the sign-in form from the view model's state, sending each field edit back through
 * vm.update and each submit through vm.submit. The screen is rebuilt from the collected state:
 * while busy, every input and the button are disabled, the authenticator field appears only when
 * the server asks for it, and any error sits above the button. A banner above the card tells why
 * the previous session ended, and both the button and Enter inside the form call the same submit.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.SERVER_MOVED_MESSAGE
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.theme.BrandLogo

/** Tag de teste do botão "Entrar". */
const val LOGIN_SUBMIT_TAG = "login-submit"

/** Aviso quando o servidor encerrou a sessão (token vencido ou revogado). */
private const val EXPIRED_MESSAGE = "Sua sessão expirou. Entre de novo para continuar."

/**
 * Tela de entrada: endereço do servidor da empresa, e-mail e senha; o código do autenticador
 * aparece quando o servidor o pede ([LoginState.needsTotp]). [expired] e [moved] dizem por que
 * a sessão anterior terminou. Enter envia o formulário.
 */
@Composable
fun LoginScreen(vm: LoginViewModel, expired: Boolean, moved: Boolean) {
    // Collected as Compose state, so each new LoginState recomposes the form, and s is the only
    // source the fields read from.
    val s by vm.state.collectAsState()
    // The scroll sits on the outer Box so the centered card can still be reached when the window
    // is shorter than the form.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        // Capped at 420 dp and otherwise full width, so the form stays narrow on wide windows and
        // fills narrow ones.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(Sections.gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandLogo(40.dp)
            // The moved notice wins over the expired one: the address must change before signing in.
            when {
                moved -> ResultBanner(SERVER_MOVED_MESSAGE, ok = false)
                // When neither flag is set, no branch matches and no banner is composed.
                expired -> ResultBanner(EXPIRED_MESSAGE, ok = false)
            }
            Surface(
                Modifier.fillMaxWidth(),
                shape = Sections.cardShape,
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 2.dp,
            ) {
                Column(
                    Modifier
                        .padding(Sections.cardPadding)
                        .onPreviewKeyEvent { e ->
                            // Enter anywhere in the form submits, as the button does.
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                                // Returning true consumes the key in the preview pass, before the
                                // focused field sees it; every other key returns false and reaches
                                // the field as usual.
                                vm.submit(); true
                            } else false
                        },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Entrar no WeS Inbox", style = MaterialTheme.typography.titleLarge)
                    // Each field writes back through vm.update with a copy lambda that replaces
                    // only its own property of the state.
                    Field(
                        "Endereço do servidor", s.serverUrl, { v -> vm.update { copy(serverUrl = v) } },
                        enabled = !s.busy, placeholder = "inbox.suaempresa.com.br",
                    )
                    Field("E-mail", s.email, { v -> vm.update { copy(email = v) } }, enabled = !s.busy)
                    Field("Senha", s.password, { v -> vm.update { copy(password = v) } }, enabled = !s.busy, password = true)
                    // The authenticator field is composed only while s.needsTotp is true.
                    if (s.needsTotp) {
                        Field(
                            "Código do autenticador", s.totp, { v -> vm.update { copy(totp = v) } },
                            enabled = !s.busy, number = true, placeholder = "000000",
                        )
                    }
                    // Nothing is composed here when s.error is null.
                    s.error?.let { ErrorText(it) }
                    // Shares vm::submit with the Enter handler; it is disabled while busy, and its
                    // label switches to the in-progress text.
                    Button(
                        onClick = vm::submit,
                        enabled = !s.busy,
                        modifier = Modifier.fillMaxWidth().testTag(LOGIN_SUBMIT_TAG),
                    ) { Text(if (s.busy) "Entrando…" else "Entrar") }
                    InfoText("O endereço do servidor é o que a sua empresa informou.")
                }
            }
        }
    }
}
