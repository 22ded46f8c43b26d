/*
 * Turns the main screen's current state into a JSON snapshot for the agent, reading MainViewModel
 * state values each time it is called rather than caching them. read() gathers the address, the
 * title, the form fields and the visible list, and adds reader and composer blocks only when a
 * thread or a draft is open. The address is chosen by priority: an active tool first, then an open
 * composer, then an open thread, and otherwise the list selection.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.admin.AdminTarget

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * "O que está na tela": a tela atual como dados, para o agente.
 */
class AgentScreenReader(private val vm: MainViewModel) {

    private val app: AppController get() = vm.app

    fun read(): JsonObject = buildJsonObject {
        put("address", address())
        put("title", title())
        put("fields", JsonArray(fields()))
        put("list", list())
        vm.reader.value.detail?.thread?.let { t ->
            put("reader", buildJsonObject {
                put("thread_id", t.id)
                put("subject", t.subject)
            })
        }
        vm.composer.value?.state?.value?.let { c ->
            put("composer", buildJsonObject {
                put("draft_id", c.clientUuid)
                put("to", c.to)
                put("subject", c.subject)
            })
        }
    }

    fun address(): String {
        val tool = vm.tools.active.value
        val composer = vm.composer.value
        return when {
            tool != null -> toolAddress(tool)
            composer != null -> "rascunho/${composer.state.value.clientUuid}"
            else -> vm.reader.value.threadId?.let { "conversa/$it" }
                ?: listAddress(vm.list.value.selection)
        }
    }

    private fun toolAddress(kind: ToolKind): String = when (kind) {
        ToolKind.Outbox -> "saida"
        ToolKind.MyAccount -> "minha-conta"
        ToolKind.Appearance -> "aparencia"
        ToolKind.Shortcuts -> "atalhos"
        ToolKind.TemplateHelp -> "config/respostas"
        ToolKind.AiReplies -> "respostas-ia"
        ToolKind.Help -> "ajuda"
        ToolKind.Admin -> {
            // Uses the admin target of the first Admin tab, or a default AdminTarget when there is
            // no such tab or it has no target.
            val admin = vm.tools.tabs.value.firstOrNull { it.kind == kind }?.admin
                ?: AdminTarget()
            adminAddress(admin)
        }
    }

    private fun adminAddress(t: AdminTarget): String {
        // Reverse lookup in ADMIN_TABS, finding the key whose value equals the target's tab and
        // falling back to "contas".
        val tab = AgentRoute.ADMIN_TABS.entries
            .firstOrNull { it.value == t.tab }?.key ?: "contas"
        // accountId wins over projectId. For example, with an unmatched tab and accountId "a1" the
        // result is "config/contas/a1".
        val id = t.accountId ?: t.projectId
        return if (id != null) "config/$tab/$id" else "config/$tab"
    }

    /**
     * Any view name not listed here maps to the unified inbox.
     */
    private fun listAddress(s: Selection): String = when (s) {
        is Selection.View -> when (s.view) {
            "unread" -> "inbox/nao-lidas"
            "assigned" -> "inbox/atribuidas"
            "unanswered" -> "inbox/sem-resposta"
            else -> "inbox/unificada"
        }
        is Selection.Folder -> "inbox/pasta/${s.accountId}/${s.folderId}"
        is Selection.Search -> "inbox/busca"
    }

    private fun title(): String {
        val tool = vm.tools.active.value
        // Unlike address(), an open composer or thread does not change the title. Only a tool or
        // the list selection does.
        if (tool != null) return tool.title
        return vm.list.value.selection.title
    }

    private fun fields(): List<JsonObject> = app.agentScreen.fields().map { f ->
        buildJsonObject {
            put("key", f.key)
            put("label", f.label)
            // Segredo nunca sai aqui.
            put("value", if (f.secret) "[oculto]" else f.read())
            // The read_only key is present only for fields that have no writer, so its absence
            // means the field is writable.
            if (f.write == null) put("read_only", true)
        }
    }

    private fun list(): JsonObject {
        val s = vm.list.value
        return buildJsonObject {
            put("folder", s.selection.title)
            put("selected_ids", JsonArray(s.picked.ids.map { JsonPrimitive(it) }))
            // Only the first MAX_VISIBLE threads are sent.
            put("visible", JsonArray(s.items.take(MAX_VISIBLE).map { t ->
                buildJsonObject {
                    put("id", t.id)
                    put("subject", t.subject)
                    // Uses the first participant's display text, or an empty string when the
                    // thread has no participants.
                    put("from", t.participants.firstOrNull()?.display() ?: "")
                    put("unread", t.unreadCount > 0)
                }
            }))
        }
    }

    private companion object {
        // Limite de linhas visíveis enviadas ao agente; os ids escolhidos
        // seguem todos em `selected_ids`, mesmo além do recorte.
        const val MAX_VISIBLE = 40
    }
}
