package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.TranslateLanguages
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.admin.createRuleFromOpenThread
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.LabeledAction
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.labels.MessageLabelItems
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.MoveItems
import br.com.pritetec.inbox.ui.main.SideTab
import br.com.pritetec.inbox.ui.main.UiRequest

/** Testtags das ações do leitor. */
const val READER_REPLY_TAG = "reader-reply"

const val READER_MORE_TAG = "reader-more"

/**
 * Os ícones de ação do leitor.
 *
 * @param view o [HeaderView] do cabeçalho, cujo estado o menu "Ver" também usa.
 * @param compact mostra "Responder" só como ícone, sem rótulo.
 */
@Composable
fun ReaderActions(
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    view: HeaderView,
    compact: Boolean = false,
) {
    // Computed once and passed to MoreMenu, so the bar icons and the "⋮" items are gated by the
    // same permissions.
    val p = ReaderPerms(vm, t, canEdit)
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (p.reply) ReplyActions(vm, compact)
        // Na Lixeira: restaurar e excluir de vez; nas outras pastas: organizar, spam
        // e mover para a Lixeira.
        if (vm.app.inbox.folderIndex().onlyIn(t, "trash")) {
            if (p.trash) {
                IconAction(
                    FaGlyph.TrashCanArrowUp,
                    "Restaurar: tirar da Lixeira",
                    onClick = { vm.actions.run(listOf(t.id), ThreadAction.Restore) },
                )
            }
            // The true flag pairs with the permanent-delete label. The false flag below pairs with
            // move-to-Trash.
            if (p.forever) {
                IconAction(
                    FaGlyph.TrashCan,
                    "Excluir definitivamente",
                    onClick = { vm.actions.delete(listOf(t.id), true) },
                )
            }
        } else {
            if (p.organize) OrganizeActions(vm, t, view)
            // Spam shares the trash permission with delete, as it does in WriteItems.
            if (p.trash) {
                SpamAction(vm, t)
                IconAction(
                    FaGlyph.TrashCan,
                    "Excluir: mover para a Lixeira (Delete); Shift+Delete exclui de vez",
                    onClick = { vm.actions.delete(listOf(t.id), false) },
                )
            }
        }
        TranslateAction(vm, t)
        MoreMenu(vm, t, p, view)
    }
}

/**
 * "Responder" (só o ícone quando compacto, com rótulo nos demais casos) e "Encaminhar".
 * A dica de "Responder" leva o atalho do teclado.
 */
@Composable
private fun ReplyActions(vm: MainViewModel, compact: Boolean) {
    val replyTip = withShortcut("Responder", ShortcutAction.Reply)
    if (compact) {
        // The Box carries the test tag so tests find the reply button in both the compact and
        // labeled layouts.
        Box(Modifier.testTag(READER_REPLY_TAG)) {
            IconAction(FaGlyph.Reply, replyTip) { vm.reply(ComposeMode.Reply) }
        }
    } else {
        LabeledAction(FaGlyph.Reply, "Responder", replyTip, Modifier.testTag(READER_REPLY_TAG)) { vm.reply(ComposeMode.Reply) }
    }
    IconAction(FaGlyph.Share, "Encaminhar a mensagem mais recente") { vm.reply(ComposeMode.Forward) }
}

@Composable
private fun OrganizeActions(vm: MainViewModel, t: ThreadSummary, view: HeaderView) {
    if (t.status == "archived") {
        IconAction(FaGlyph.RotateLeft, "Reabrir (voltar a conversa para as abertas)", onClick = vm::reopen)
    } else {
        IconAction(FaGlyph.BoxArchive, "Arquivar a conversa", onClick = vm::archive)
    }
    MenuIcon(FaGlyph.Folder, "Mover para uma pasta") { MoveItems(vm, listOf(t.id), it) }
    // Labels apply to the latest message, so the icon is omitted when the view has none.
    view.latest?.let { m -> MenuIcon(FaGlyph.Tags, "Etiquetas desta mensagem") { MessageLabelItems(vm, t, m, it) } }
}

/**
 * O botão de traduzir, que aparece quando a conversa aberta já tem tradução ou quando a
 * camada de traduções a oferece. O texto espelha o estado da camada de traduções.
 */
@Composable
private fun TranslateAction(vm: MainViewModel, t: ThreadSummary) {
    val all by vm.translations.state.collectAsState()
    // A detail that belongs to another thread returns here, so the button never toggles a
    // translation for a thread other than t.
    val detail = vm.reader.value.detail?.takeIf { it.thread.id == t.id } ?: return
    val tr = all[t.id]
    // The button shows when a translation already exists for t, or when the translations layer
    // offers one for the open detail.
    if (tr == null && !vm.translations.offers(detail)) return
    IconAction(FaGlyph.Language, translateLabel(vm, tr)) { vm.translations.toggle(detail) }
}

/** A etiqueta do item de tradução, espelhando o estado da camada de traduções. */
private fun translateLabel(vm: MainViewModel, tr: ThreadTranslation?): String {
    return when {
        // Branch order matters. "Ver o original" is checked first. A translation with no messages
        // falls through to the "Traduzir" label.
        tr?.showing == true && tr.byMessage.isNotEmpty() -> "Ver o original"
        // An existing translation only gets "Ver a tradução" when its language still matches the
        // current target. After the target changes, the label offers translating again.
        tr != null && tr.byMessage.isNotEmpty() && tr.to == vm.translations.target() -> "Ver a tradução"
        else -> "Traduzir para o ${TranslateLanguages.name(vm.translations.target())}"
    }
}

/**
 * Os itens "Ver" do menu: destinatários, cabeçalhos originais, contatos, cancelar
 * inscrição e criar filtro, sempre a partir da mensagem mais recente.
 */
@Composable
private fun ViewItems(vm: MainViewModel, view: HeaderView, close: () -> Unit) {
    // Every "Ver" item acts on the latest message, so none appear without one.
    val m = view.latest ?: return
    if (view.canExpand) {
        val label = if (view.recipientsOpen) "Recolher os destinatários" else "Mostrar todos os destinatários (Para, Cc, Cco)"
        val glyph = if (view.recipientsOpen) FaGlyph.ChevronRight else FaGlyph.ChevronDown
        MoreItem(label, glyph) {
            // Each item closes the menu before running its action.
            close()
            view.toggleRecipients()
        }
    }
    MoreItem("Exibir cabeçalhos originais", FaGlyph.Code) {
        close()
        vm.mailExtras.showHeaders(m)
    }
    m.from?.let { sender ->
        MoreItem("Adicionar o remetente aos contatos…", FaGlyph.UserPlus) {
            close()
            // The account id comes from the open detail and is null when no detail is open.
            vm.mailExtras.addToAgenda(sender, vm.reader.value.detail?.thread?.accountId)
        }
    }
    if (m.unsubscribe != null) {
        MoreItem("Cancelar inscrição…", FaGlyph.EnvelopeOpen) {
            close()
            vm.mailExtras.askUnsubscribe(m)
        }
    }
    MoreItem("Criar filtro a partir desta mensagem…", FaGlyph.Filter) {
        close()
        vm.createRuleFromOpenThread()
    }
}

/**
 * O "⋮": tudo que não cabe na barra. Responder a todos, IA, tradução e os itens "Ver"
 * vêm primeiro; as ações de escrita ([WriteItems]) ficam no fim.
 */
@Composable
private fun MoreMenu(vm: MainViewModel, t: ThreadSummary, p: ReaderPerms, view: HeaderView) {
    // The open flag is remembered per menu instance and reset by every item through close.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.testTag(READER_MORE_TAG)) {
        IconAction(FaGlyph.EllipsisVertical, "Mais ações") { open = true }
        AppMenu(open, { open = false }) {
            if (p.reply) {
                MoreItem("Responder a todos", icon = FaGlyph.ReplyAll) {
                    open = false
                    vm.reply(ComposeMode.ReplyAll)
                }
            }
            MoreItem("Abrir o painel de IA", icon = FaGlyph.Sparkles) {
                open = false
                vm.setRightTab(SideTab.Ai.key)
            }
            // A tradução também fica disponível pelo menu.
            val detail = vm.reader.value.detail?.takeIf { it.thread.id == t.id }
            // Like the bar button, this item needs the open detail to belong to t. It reads the
            // translation through of(t.id) instead of the collected state.
            if (detail != null) {
                MoreItem(translateLabel(vm, vm.translations.of(t.id)), icon = FaGlyph.Language) {
                    open = false
                    vm.translations.toggle(detail)
                }
            }
            ViewItems(vm, view) { open = false }
            MoreItem("Buscar no e-mail", FaGlyph.MagnifyingGlass) {
                open = false
                vm.screen.request(UiRequest.FindInMessage)
            }
            MoreItem("Histórico da thread", FaGlyph.ClockRotateLeft) {
                open = false
                vm.history.loadThreadHistory(t.id)
            }
            HorizontalDivider()
            MoreItem("Marcar como não lida", FaGlyph.Envelope) {
                open = false
                vm.markUnread()
            }
            WriteItems(vm, t, p) { open = false }
        }
    }
}

/** A parte de escrever/alterar do menu: spam, denunciar, bloquear, atribuir e excluir. */
@Composable
private fun WriteItems(vm: MainViewModel, t: ThreadSummary, p: ReaderPerms, close: () -> Unit) {
    val ids = listOf(t.id)
    if (p.trash) {
        // Same junk check as SpamAction, so the menu and the bar icon offer the matching spam
        // action.
        if (vm.app.inbox.folderIndex().onlyIn(t, "junk")) {
            MoreItem("Não é spam (devolver à Entrada)", FaGlyph.Inbox) {
                close()
                vm.actions.run(ids, ThreadAction.NotSpam)
            }
        } else {
            MoreItem("Mover para o Spam", FaGlyph.Ban) {
                close()
                vm.actions.run(ids, ThreadAction.Spam)
            }
        }
        // Reporting is offered in every folder, including Spam, whenever trash is allowed.
        MoreItem("Denunciar spam…", FaGlyph.Shield) {
            close()
            vm.blocking.askReport(ids)
        }
    }
    if (vm.blocking.canBlock(t)) {
        MoreItem("Bloquear remetente…", FaGlyph.Ban) {
            close()
            vm.blocking.askBlock(t)
        }
    }
    if (p.organize) {
        // Ids are compared as-is, so a null session user matches an unassigned thread. Any other
        // assignee, or none, shows "Atribuir a mim".
        if (t.assignedUserId == vm.app.session.user?.id) {
            MoreItem("Desatribuir", FaGlyph.UserXmark) {
                close()
                vm.unassign()
            }
        } else {
            MoreItem("Atribuir a mim", FaGlyph.UserCheck) {
                close()
                vm.assignToMe()
            }
        }
    }
    // The divider only appears before permanent delete, setting it apart from the other write
    // items.
    if (p.forever) {
        HorizontalDivider()
        MoreItem("Excluir definitivamente…", FaGlyph.TrashCan) {
            close()
            vm.actions.delete(ids, true)
        }
    }
}

/**
 * "Não é spam" quando a conversa está no Spam; nas demais pastas, mover para o Spam.
 */
@Composable
private fun SpamAction(vm: MainViewModel, t: ThreadSummary) {
    val ids = listOf(t.id)
    if (vm.app.inbox.folderIndex().onlyIn(t, "junk")) {
        IconAction(FaGlyph.Inbox, "Não é spam: devolver à Entrada", onClick = { vm.actions.run(ids, ThreadAction.NotSpam) })
    } else {
        IconAction(FaGlyph.Ban, "Mover para o Spam (denunciar e bloquear o remetente ficam no ⋮)") {
            vm.actions.run(ids, ThreadAction.Spam)
        }
    }
}

/**
 * Um ícone que abre um menu (o "Mover para", o "Etiquetas").
 *
 * @param items o conteúdo do menu; recebe o fechamento para cada item chamá-lo.
 */
@Composable
private fun MenuIcon(icon: FaGlyph, tip: String, items: @Composable (close: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconAction(icon, tip) { open = true }
        // Items receive a closer so each one can dismiss this menu's own open state.
        AppMenu(open, { open = false }) { items { open = false } }
    }
}

/** Um item do "⋮" com ícone padronizado. */
@Composable
private fun MoreItem(label: String, icon: FaGlyph, onClick: () -> Unit) {
    // The icon has no content description because the label text already names the item.
    CompactMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = { FaIcon(icon, null) },
    )
}
