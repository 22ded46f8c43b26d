/*
 * Lets the admin mark a pending registration's mailbox as replacing another mailbox of the same
 * project, then summarizes what the replacement did. ReplaceChooser reads the account list from
 * the view model's state flow. It reports the chosen account id, or null, through onChange, so the
 * caller owns the selection. ReplacedBox only renders a ReplacedAccount result and does not touch
 * the view model.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.ReplacedAccount
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner

/** Test tag da chip da conta que será substituída. */
internal fun replaceTag(accountId: Long) = "replace-$accountId"

/**
 * Escolha de substituição. Só aparece quando o projeto da solicitação já tem
 * outras caixas; marcar a opção seleciona a primeira delas.
 */
@Composable
internal fun ReplaceChooser(
    vm: AdminViewModel,
    reg: Registration,
    replace: Long?,
    onChange: (Long?) -> Unit,
) {
    val state by vm.state.collectAsState()
    // A registration without a project renders nothing, because there is no project to search for
    // candidates.
    val projectId = reg.projectId ?: return
    // Candidates are accounts in the same project, except the one whose email matches the
    // registration's mailbox, ignoring case, so a mailbox cannot replace itself.
    val others = state.accounts
        .map { it.account }
        .filter { it.projectId == projectId && !it.email.equals(reg.mailboxEmail, true) }
    // With no candidates, even the checkbox is hidden.
    if (others.isEmpty()) return

    // Checking the box picks the first candidate, and unchecking reports null, so an empty
    // selection always means no replacement.
    CheckRow(
        "Esta caixa substitui outra do projeto",
        replace != null,
        { on -> onChange(if (on) others.first().id else null) },
    )
    if (replace != null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip click only switches the target and never clears it; clearing happens through
            // the checkbox.
            others.forEach { a ->
                FilterChip(
                    selected = a.id == replace,
                    onClick = { onChange(a.id) },
                    label = { Text(a.email) },
                    modifier = Modifier.testTag(replaceTag(a.id)),
                )
            }
        }
        InfoText(
            "A caixa nova recebe uma cópia do nome, da assinatura, da aparência, " +
                "das etiquetas, dos filtros, dos bloqueios e dos contatos da " +
                "escolhida, que é removida (o superadmin pode reativá-la em até " +
                "30 dias). Pastas e conversas não passam: são da caixa antiga.",
        )
    }
}

/** Resumo do que a troca fez. */
@Composable
internal fun ReplacedBox(r: ReplacedAccount) {
    when {
        // An error replaces the success message.
        r.error != null -> ResultBanner(r.error, ok = false)
        else -> ResultBanner("${r.email} removida; o que era dela passou para a caixa nova.", ok = true)
    }
    // Copy counts appear only when the result carries them, even alongside an error.
    r.copied?.let {
        InfoText("Copiados: ${it.labels} etiqueta(s), ${it.rules} filtro(s), " +
            "${it.blocks} bloqueio(s) e ${it.contacts} contato(s).")
    }
    // Warnings are shown in both the success and error cases.
    r.warnings.forEach {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
}
