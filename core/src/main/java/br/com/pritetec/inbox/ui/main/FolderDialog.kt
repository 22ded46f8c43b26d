package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * A folder operation shown in a dialog for the given [account].
 */
sealed interface FolderDialog {
    /**
     * Shared by every variant, so the owning account can be read without matching on the dialog
     * kind.
     */
    val account: Account

    data class Create(override val account: Account, val parent: Folder?) : FolderDialog

    data class Rename(
        override val account: Account,
        val folder: Folder,
        val main: Boolean = false,
    ) : FolderDialog

    data class Delete(override val account: Account, val folder: Folder) : FolderDialog

    data class Empty(override val account: Account, val folder: Folder) : FolderDialog
}

/**
 * Trash and junk use the `empty_trash` permission instead of `empty_folder`. They also get the
 * shorter warning text and a non-destructive confirm button.
 */
private val ROUTINE_EMPTY = setOf("trash", "junk")

/** O "Esvaziar pasta…" não aparece nos rascunhos nem em pastas pendentes.
 * Lixeira e Spam pedem `empty_trash`; as demais `empty_folder`. */
fun canEmptyFolder(vm: MainViewModel, acc: Account, folder: Folder): Boolean =
    folder.specialUse != "drafts" && !folder.pending &&
        vm.app.can(
            acc.projectId,
            if (folder.specialUse in ROUTINE_EMPTY) "empty_trash" else "empty_folder",
        )

/** Permissão para uma ação de pasta, na conta da pasta. */
fun canFolder(vm: MainViewModel, acc: Account, perm: String): Boolean =
    vm.app.can(acc.projectId, perm)

/** Menu de contexto de uma pasta. */
@Composable
fun FolderContextMenu(
    vm: MainViewModel,
    menu: FolderMenuAt,
    onDismiss: () -> Unit,
    open: (FolderDialog) -> Unit,
) {
    val acc = menu.acc
    val f = menu.folder
    // O menu se ancora no ponto [FolderMenuAt.at].
    Box(Modifier.offset { menu.at.round() }.size(0.dp)) {
        // The menu is always shown while composed. Closing it is left to `onDismiss` and the
        // caller.
        AppMenu(true, onDismiss) {
            // Criar/renomear/excluir pedem as permissões `folders_*`, na conta da pasta.
            val canCreate = canFolder(vm, acc, "folders_create") &&
                (f.specialUse == null || f.specialUse == "inbox")
            // Rename and delete also need the folder to be editable, on top of the permission.
            val canRename = canFolder(vm, acc, "folders_rename") && f.editable
            val canDelete = canFolder(vm, acc, "folders_delete") && f.editable

            // Subfolders can only be created under regular folders or the inbox.
            if (canCreate) {
                Item("Nova subpasta…", FaGlyph.FolderPlus) {
                    // The menu is dismissed before the dialog opens, so the two are never shown
                    // together.
                    onDismiss(); open(FolderDialog.Create(acc, f))
                }
            }
            if (canRename) {
                Item("Renomear…", FaGlyph.Pen) {
                    onDismiss()
                    // Membership in `extraFolders` is what this menu treats as "main". The Rename
                    // dialog gets it so its checkbox starts in the current state.
                    open(FolderDialog.Rename(acc, f, FolderModes.extraFolders(vm.prefs).contains(f.id)))
                }
            }
            if (canDelete) {
                Item("Excluir pasta…", FaGlyph.TrashCan) { onDismiss(); open(FolderDialog.Delete(acc, f)) }
            }
            if (canEmptyFolder(vm, acc, f)) {
                Item("Esvaziar pasta…", FaGlyph.Eraser) { onDismiss(); open(FolderDialog.Empty(acc, f)) }
            }
            // Só pastas comuns: alterna se a pasta é principal no modo minimalista.
            if (f.specialUse == null) {
                // The divider appears only when a create, rename or delete item is shown above. An
                // empty item alone gets no divider.
                if (canCreate || canRename || canDelete) HorizontalDivider()
                // `main` is read at composition. The click handler flips it and picks the notice
                // from the value before the toggle.
                val main = FolderModes.extraFolders(vm.prefs).contains(f.id)
                Item(
                    "Pasta principal (modo minimalista)",
                    if (main) FaGlyph.SquareCheck else FaGlyph.Square,
                ) {
                    onDismiss()
                    FolderModes.setExtra(vm.prefs, f.id, !main)
                    vm.app.notify(
                        if (main) "“${f.name}” agora é extra." else "“${f.name}” agora é principal.",
                    )
                }
            }
        }
    }
}

@Composable
private fun Item(label: String, icon: FaGlyph, onClick: () -> Unit) {
    CompactMenuItem(text = { Text(label) }, onClick = onClick, icon = { FaIcon(icon, null) })
}

@Composable
fun FolderDialogView(vm: MainViewModel, dialog: FolderDialog, onClose: () -> Unit) {
    // Empty has its own dialog. Every other kind, including Delete, goes to the edit dialog.
    if (dialog is FolderDialog.Empty) EmptyFolderDialog(vm, dialog.folder, onClose)
    else FolderEditDialog(vm, dialog, onClose)
}

/** Criar / Renomear / Excluir pasta, com o erro mostrado no próprio diálogo. */
@Composable
private fun FolderEditDialog(vm: MainViewModel, dialog: FolderDialog, onClose: () -> Unit) {
    // Estado compartilhado: `busy` trava o botão durante a chamada (sem duplo
    // clique) e `error` mostra a mensagem NO PRÓPRIO diálogo.
    val runner = rememberFormRunner()
    val app = vm.app
    // O "depois" dos comandos: relê as contas, avisa e fecha.
    val after: suspend (String) -> Unit = remember(app, onClose) {
        {
            app.inbox.refreshAccounts()
            app.notify(it)
            onClose()
        }
    }

    when (dialog) {
        is FolderDialog.Delete -> {
            ConfirmDialog(
                title = "Excluir a pasta “${dialog.folder.name}”?",
                confirmLabel = if (runner.busy) "Excluindo…" else "Excluir",
                icon = FaGlyph.TrashCan,
                onConfirm = { runner.run { folderDeleteAction(app, dialog, after) } },
                onDismiss = onClose,
                text = "As conversas da pasta vão para a Lixeira (dá para restaurar de lá). " +
                    "A pasta sai também do servidor de e-mail, inclusive no Thunderbird e no celular.",
                confirmEnabled = !runner.busy,
            ) {
                runner.error?.let { ResultBanner(it, false) }
            }
        }
        else -> FolderNameDialog(
            dialog = dialog, busy = runner.busy, error = runner.error,
            onClose = onClose,
            save = { name, main -> runner.run { folderSaveAction(app, dialog, name, main, vm, after) } },
        )
    }
}

// "Esvaziar pasta…": as mensagens somem do servidor de e-mail (ver [emptyText]).
@Composable
private fun EmptyFolderDialog(vm: MainViewModel, folder: Folder, onClose: () -> Unit) {
    val runner = rememberFormRunner()
    val app = vm.app
    ConfirmDialog(
        title = "Esvaziar “${folder.name}”?",
        confirmLabel = if (runner.busy) "Esvaziando…" else "Esvaziar",
        icon = FaGlyph.Eraser,
        onConfirm = { runner.run { emptyFolderAction(app, folder, onClose) } },
        onDismiss = onClose,
        text = emptyText(folder),
        destructive = folder.specialUse !in ROUTINE_EMPTY,
        confirmEnabled = !runner.busy,
    ) { runner.error?.let { ResultBanner(it, false) } }
}

// "1 mensagem" / "N mensagens".
fun messagesText(n: Int) = if (n == 1) "1 mensagem" else "$n mensagens"

// Texto do diálogo de esvaziar. Na Lixeira/Spam só o texto base; nas demais,
// também o aviso de que nada passa pela Lixeira. Com `total` 0 o texto sai
// sem o número.
fun emptyText(folder: Folder): String {
    // For example, total 3 adds " (3 mensagens aqui no WeS Inbox)" and total 1 adds "1
    // mensagem". Zero or less adds nothing.
    val count = if (folder.total > 0) " (${messagesText(folder.total)} aqui no WeS Inbox)" else ""
    val base = "Todas as mensagens da pasta$count são excluídas de vez do servidor de e-mail, " +
        "inclusive as mais antigas que ainda não apareceram aqui, e somem também no Thunderbird " +
        "e no celular. Não dá para desfazer."
    // Trash and junk stop at the base text. The extra lines about bypassing the trash only apply
    // to other folders.
    if (folder.specialUse in ROUTINE_EMPTY) return base
    return base +
        " Nada passa pela Lixeira. Conversas com mensagens em outras pastas (como as respostas em " +
        "Enviados) ficam só com essas mensagens. O que chegar depois de confirmar fica. No Gmail, " +
        "onde as pastas são marcadores, as mensagens só saem desta pasta (continuam em " +
        "“Todos os e-mails”)."
}

/**
 * Delete and Empty never reach `FolderNameDialog`, so `else` gives an empty title only for those.
 */
private fun nameTitle(dialog: FolderDialog): String = when (dialog) {
    is FolderDialog.Rename -> "Renomear ou ajustar a pasta"
    is FolderDialog.Create -> dialog.parent?.let { "Nova pasta dentro de “${it.name}”" } ?: "Nova pasta em ${dialog.account.email}"
    else -> ""
}

/** Criar/Renomear: nome da pasta e a marca de principal. */
@Composable
private fun FolderNameDialog(
    dialog: FolderDialog, busy: Boolean, error: String?,
    onClose: () -> Unit, save: (String, Boolean) -> Unit,
) {
    val rename = dialog as? FolderDialog.Rename
    val create = dialog as? FolderDialog.Create
    // `remember` has no keys, so the field is seeded from the renamed folder only once. Later
    // typing is never overwritten by recomposition.
    var name by remember { mutableStateOf(rename?.folder?.name ?: "") }
    // "Pasta principal": renomeando, vem marcado se a pasta já é principal;
    // criando, começa desmarcado.
    var main by remember { mutableStateOf(rename?.main ?: false) }
    // Validação contra o delimitador do servidor desta conta: o da pasta
    // renomeada, o da pasta-mãe ou o da 1ª pasta da conta; sem nenhuma, "/".
    val delimiter = rename?.folder?.delimiter ?: create?.parent?.delimiter
        ?: dialog.account.folders.firstOrNull()?.delimiter ?: "/"
    val clean = name.trim()
    // The check runs on the trimmed text, the same value later passed to `save`. A name of only
    // spaces trims to empty, which keeps the button off.
    val bad = clean.contains(delimiter)
    // When creating, `rename` is null, so the change check always passes: Create is enabled for
    // any non-empty trimmed name without the delimiter.
    ConfirmDialog(
        title = nameTitle(dialog),
        confirmLabel = if (busy) "Salvando…" else if (rename != null) "Salvar" else "Criar",
        icon = FaGlyph.FolderPlus,
        onConfirm = { save(clean, main) },
        onDismiss = onClose,
        confirmEnabled = !busy && clean.isNotEmpty() && !bad &&
            // Só liga se o nome ou a marca de principal mudou.
            (clean != rename?.folder?.name || main != (rename?.main ?: false)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Field("Nome da pasta", name, { name = it })
            if (bad) InfoText("O nome não pode ter “$delimiter” (é o separador de pastas deste servidor).")
            CheckRow("Pasta principal", main, { main = it })
            InfoText(
                "Principal: aparece entre a Entrada e Enviados também no modo minimalista. " +
                    "Sem marcar, é extra: só aparece com todas as pastas. A escolha é sua e fica só no WeS Inbox.",
            )
            // Só ao criar: avisa que a pasta vai também para o servidor de e-mail.
            if (rename == null) {
                InfoText("A pasta é criada no servidor de e-mail: aparece também no Thunderbird e no celular.")
            }
            error?.let { ResultBanner(it, false) }
        }
    }
}
