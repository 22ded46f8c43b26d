/*
 * Builds the popup context menu for one or more selected threads. The menu has three screens: the
 * main entries, a project-category picker, and a move or labels submenu. ThreadContextMenu keeps
 * two state flags that reset whenever `expanded` changes, and it uses them to choose the screen.
 * MainItems and its helpers read flags from ThreadChoice to decide which entries appear.
 * ThreadAction entries built here close the menu first and then call vm.actions.run with the same
 * ids.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.labels.ThreadLabelItems

// sub‑menus dentro do popup
private const val SUB_MOVE = "move"
/**
 * Keys stored in `sub`: null means no submenu is open.
 */
private const val SUB_LABELS = "labels"

// Opções de categoria (com identificação do projeto) dos projetos de origem da seleção, para
// o submenu "Categoria do projeto…".
@Composable
fun rememberCategoryOptions(vm: MainViewModel, ids: List<Long>): List<CategoryOption> {
    // Both are collected as state, so the options recompute when categories or projects change.
    val categories by vm.app.inbox.categories.collectAsState()
    val projects by vm.app.inbox.projects.collectAsState()
    // Only threads already loaded in vm.lists count, and threads without a projectId add nothing.
    // If the set ends up empty, the result is empty and "Categoria do projeto…" is hidden.
    val projectIds = vm.lists.loaded(ids).mapNotNull { it.projectId }.toSet()
    return categories.filter { it.projectId in projectIds }.map { c ->
        val project = projects.firstOrNull { it.id == c.projectId }?.name
        // The project prefix appears only when the selection spans several projects. Two projects
        // give labels such as "Alpha · Bugs", while one project gives just "Bugs".
        CategoryOption(c.id, if (projectIds.size > 1 && project != null) "$project · ${c.name}" else c.name)
    }
}

// Menu de contexto de UMA ou VÁRIAS threads selecionadas. "Mover para…" e "etiquetas" abrem
// um submenu. "Bloquear remetente" só aparece quando há uma única thread.
@Composable
fun ThreadContextMenu(vm: MainViewModel, ids: List<Long>, expanded: Boolean, onDismiss: () -> Unit) {
    // Keyed on `expanded`, so reopening the menu always starts on the main screen.
    var categories by remember(expanded) { mutableStateOf(false) }
    var sub by remember(expanded) { mutableStateOf<String?>(null) }
    val options = rememberCategoryOptions(vm, ids)
    // The lambda is rebuilt only when onDismiss, vm or ids change. It dismisses before running, so
    // the menu closes even if the action takes time.
    val runAction = remember(onDismiss, vm, ids) { { action: ThreadAction, category: Long? -> onDismiss(); vm.actions.run(ids, action, category) } }

    AppMenu(expanded = expanded, onDismiss = onDismiss) {
        when {
            // `sub` is checked before `categories`, so the submenu wins if both are set.
            sub != null -> {
                Item("Voltar", FaGlyph.ArrowLeft) { sub = null }
                HorizontalDivider()
                // Any value other than SUB_MOVE shows the label items.
                if (sub == SUB_MOVE) MoveItems(vm, ids, onDismiss) else ThreadLabelItems(vm, ids, onDismiss)
            }
            categories -> {
                Item("Voltar", FaGlyph.ArrowLeft) { categories = false }
                HorizontalDivider()
                // A null category clears the project category.
                Item("Sem categoria", FaGlyph.Xmark) { runAction(ThreadAction.Category, null) }
                options.forEach { c -> Item(c.label, FaGlyph.Tag) { runAction(ThreadAction.Category, c.id) } }
            }
            else -> MainItems(vm, ThreadChoice(vm, ids), MenuHooks(options.isNotEmpty(), { categories = true }, onDismiss, runAction, { sub = it }))
        }
    }
}

/**
 * Bundles the callbacks and the category flag so the helper composables take few parameters.
 */
private class MenuHooks(val hasCategories: Boolean, val onCategories: () -> Unit, val dismiss: () -> Unit, val run: (ThreadAction, Long?) -> Unit, val onSub: (String) -> Unit)

@Composable
private fun MainItems(vm: MainViewModel, c: ThreadChoice, hooks: MenuHooks) {
    val runAction = hooks.run
    val dismiss = hooks.dismiss
    /**
     * Gives "" for one thread and " (3)" for three, appended to labels that act on the whole
     * selection.
     */
    val n = if (c.ids.size == 1) "" else " (" + c.ids.size + ")"
    /**
     * A mixed selection shows both the read and the unread entries.
     */
    if (c.anyUnread) Item("Marcar como lida$n", FaGlyph.EnvelopeOpen) { runAction(ThreadAction.Read, null) }
    if (c.anyRead) Item("Marcar como não lida$n", FaGlyph.Envelope) { runAction(ThreadAction.Unread, null) }

    /**
     * Read-only selections stop here, offering only the read-state entries.
     */
    if (c.readOnly) return
    if (c.organize) OrganizeItems(c, hooks)

    if (c.trash) TrashItems(vm, c, hooks, n)

    /**
     * Blocking needs exactly one thread (c.single non-null) that vm.blocking accepts.
     */
    c.single?.takeIf { vm.blocking.canBlock(it) }?.let { t ->
        Item("Bloquear remetente…", FaGlyph.Ban) { dismiss(); vm.blocking.askBlock(t) }
    }

    if (c.deleteForever) {
        HorizontalDivider()
        Item("Excluir definitivamente…", FaGlyph.TrashCan) { dismiss(); vm.actions.delete(c.ids, permanent = true) }
    }
}

@Composable
private fun OrganizeItems(c: ThreadChoice, hooks: MenuHooks) {
    Item("Etiquetas…", FaGlyph.Tags) { hooks.onSub(SUB_LABELS) }
    if (hooks.hasCategories) Item("Categoria do projeto…", FaGlyph.Tag, hooks.onCategories)
    HorizontalDivider()
    // Move and archive are hidden in the trash; TrashItems offers restore instead.
    if (!c.inTrash) {
        Item("Mover para…", FaGlyph.Folder) { hooks.onSub(SUB_MOVE) }
        Item("Arquivar", FaGlyph.BoxArchive) { hooks.run(ThreadAction.Archive, null) }
    }
}

@Composable
private fun TrashItems(vm: MainViewModel, c: ThreadChoice, hooks: MenuHooks, n: String) {
    val runAction = hooks.run
    if (c.inTrash) {
        Item("Restaurar (tirar da Lixeira)", FaGlyph.TrashCanArrowUp) { runAction(ThreadAction.Restore, null) }
    } else {
        // Threads already in junk get "not spam" in place of "move to spam".
        if (c.inJunk) Item("Não é spam (devolver à Entrada)", FaGlyph.Inbox) { runAction(ThreadAction.NotSpam, null) }
        else Item("Mover para o Spam", FaGlyph.Ban) { runAction(ThreadAction.Spam, null) }
        Item("Mover para a Lixeira", FaGlyph.TrashCan) { runAction(ThreadAction.Trash, null) }
    }
    HorizontalDivider()
    // Reporting passes every selected id to vm.blocking, which asks first.
    Item("Denunciar spam…$n", FaGlyph.Shield) { hooks.dismiss(); vm.blocking.askReport(c.ids) }
}

@Composable
private fun Item(label: String, icon: FaGlyph, onClick: () -> Unit) {
    // The icon has a null content description, so only the text label is exposed.
    CompactMenuItem(text = { Text(label) }, onClick = onClick, leadingIcon = { FaIcon(icon, null) })
}
