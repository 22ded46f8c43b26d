package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.agentui.AgentUiError
import br.com.pritetec.inbox.agentui.AgentUiHandler
import br.com.pritetec.inbox.api.AgentUiCommand
import kotlin.io.encoding.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Controle da tela pelo agente: lê o que você vê, navega, seleciona conversas
 * em lote e preenche formulários sem salvar. Campos de segredo e a ação final
 * (salvar) ficam sempre com o usuário.
 */
class AgentScreenControl(private val vm: MainViewModel) : AgentUiHandler {
    private val app get() = vm.app
    private val reader = AgentScreenReader(vm)
    private val nav = AppNavigator(vm)

    companion object {
        private const val FIELD_WAIT_MS = 3_000L
        private const val LIST_WAIT_MS = 5_000L
        private const val POLL_MS = 100L
        private const val CAPTURE_WIDTH = 1600
    }

    override suspend fun handle(cmd: AgentUiCommand): JsonObject {
        val who = cmd.agent?.name ?: "O agente"
        val args = cmd.args
        // Accepts names with or without the "app_" prefix, so "app_fill" and "fill" both run fill;
        // the error still shows the name as sent.
        return when (cmd.cmd.removePrefix("app_")) {
            "map" -> AgentCatalog.json()
            "read_screen" -> reader.read()
            "capture" -> capture()
            "navigate" -> navigate(who, args.text("address") ?: throw AgentUiError("Falta o endereço."))
            "select_threads" -> selectThreads(who, args)
            "open_thread" -> navigate(who, "conversa/${args.id("thread_id")}")
            "fill" -> fill(who, args)
            "open_draft" -> navigate(who, "rascunho/${args.text("draft_id") ?: throw AgentUiError("Falta o rascunho.")}")
            else -> throw AgentUiError("Comando desconhecido: ${cmd.cmd}.")
        }
    }

    private suspend fun navigate(who: String, address: String): JsonObject {
        val route = AgentRoute.parse(address)
        go(route)
        // Notifies only after parse and go return; if either throws, the user sees no notice.
        app.notify("$who abriu ${AgentCatalog.describe(route)}.")
        val field = route.field
        return buildJsonObject {
            put("address", address)
            put("opened", true)
            if (field != null) put("field_found", revealWhenReady(field))
        }
    }

    private suspend fun go(route: AgentRoute) {
        nav.go(route)
    }

    private suspend fun revealWhenReady(key: String): Boolean {
        val found = withTimeoutOrNull(FIELD_WAIT_MS) {
            // A timeout yields null, which becomes false.
            while (app.agentScreen.field(key) == null) delay(POLL_MS)
            true
        } ?: false
        // Rola até o campo no escopo do app, sem prender esta chamada.
        if (found) app.scope.launch { app.agentScreen.reveal(key) }
        return found
    }

    /** Seleciona as conversas na lista para o usuário decidir (sem salvar nada). */
    private suspend fun selectThreads(who: String, args: JsonObject): JsonObject {
        val mails = (args["threads"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val byIds = args["thread_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty()
        // Ids from "threads" come first, then "thread_ids"; duplicates are dropped, keeping the
        // first occurrence.
        val ids = (mails.mapNotNull { it.long("thread_id") } + byIds).distinct()
        if (ids.isEmpty()) throw AgentUiError("Nenhuma conversa informada.")

        // Só abre a pasta se todas as conversas forem da mesma; senão, usa a caixa unificada.
        val places = mails.mapNotNull { o ->
            val a = o.long("account_id")
            val f = o.long("folder_id")
            if (a != null && f != null) a to f else null
        }.distinct()
        nav.mainView()
        // Opens a single folder only when every mail that carries both account_id and folder_id
        // names the same pair. Ids sent only through thread_ids never pick a folder, and a failing
        // nav.folder falls back to the unified view.
        val folder = places.singleOrNull()?.let { (a, f) ->
            runCatching { nav.folder(a, f) }.getOrNull()
        }
        val target: Selection = folder ?: Selection.View("unified")
        if (vm.list.value.selection != target) vm.select(target)
        // Espera a lista da pasta escolhida carregar antes de marcar as conversas.
        withTimeoutOrNull(LIST_WAIT_MS) {
            // Stops at the timeout without failing; ids not yet loaded then come back in
            // "not_in_list".
            while (vm.list.value.selection != target || vm.list.value.loading) delay(POLL_MS)
        }
        vm.lists.pickMany(ids, args.text("mode") == "add")
        val visible = vm.list.value.items.map { it.id }.toSet()
        val missing = ids.filterNot { it in visible }
        app.notify("$who selecionou ${ids.size} conversa${if (ids.size == 1) "" else "s"} para você decidir.")
        return buildJsonObject {
            // Counts every requested id, including those listed in not_in_list.
            put("selected", ids.size)
            put("not_in_list", JsonArray(missing.map { JsonPrimitive(it) }))
            put("folder", target.title)
        }
    }

    /** Escreve nos campos da tela. Não salva nada. */
    private suspend fun fill(who: String, args: JsonObject): JsonObject {
        args.text("address")?.let { go(AgentRoute.parse(it)) }
        val values = args["fields"] as? JsonObject ?: throw AgentUiError("Falta \"fields\".")

        // Espera as chaves pedidas aparecerem na tela.
        withTimeoutOrNull(FIELD_WAIT_MS) {
            // Keys that never appear only cost this wait; they are refused in the loop below.
            while (values.keys.any { app.agentScreen.field(it) == null }) delay(POLL_MS)
        }

        val filled = mutableListOf<String>()
        val refused = mutableListOf<Pair<String, String>>()
        for ((key, v) in values) {
            val e = app.agentScreen.field(key)
            // Checks run in this order, so a field missing from the screen is reported as missing,
            // and a secret field is refused even when it has a writer.
            when {
                e == null -> refused += key to "campo não está na tela (veja app_map)"
                e.secret -> refused += key to "campo de segredo: só o usuário preenche"
                e.write == null -> refused += key to "campo só de leitura"
                v !is JsonPrimitive -> refused += key to "valor deve ser texto, número ou booleano"
                else -> {
                    // A JSON string is written without quotes, so "abc" becomes abc and 5 becomes
                    // 5; JSON null is written as its text.
                    e.write.invoke(v.jsonPrimitive.contentOrNull ?: v.toString())
                    filled += key
                }
            }
        }
        // O primeiro campo preenchido fica visível: o usuário confere antes de salvar.
        filled.firstOrNull()?.let { first -> app.scope.launch { app.agentScreen.reveal(first) } }
        // No notice when nothing was filled.
        if (filled.isNotEmpty()) {
            app.notify("$who preencheu ${filled.size} campo(s). Confira e clique em Salvar.")
        }
        return buildJsonObject {
            put("filled", JsonArray(filled.map { JsonPrimitive(it) }))
            put("refused", JsonArray(refused.map { (k, why) ->
                buildJsonObject { put("key", k); put("reason", why) }
            }))
        }
    }

    private suspend fun capture(): JsonObject {
        // A null capture becomes an error rather than an empty image.
        val png = vm.platform.captureWindow(CAPTURE_WIDTH)
            ?: throw AgentUiError("Captura indisponível (janela minimizada ou aparelho sem suporte).")
        return buildJsonObject {
            put("mime_type", "image/png")
            put("image", Base64.encode(png))
        }
    }
}

/** Leitura tolerante de um campo primitivo; ausente, nulo ou não primitivo vira null. */
private fun JsonObject.text(key: String): String? =
    (get(key) as? JsonPrimitive)?.contentOrNull

/**
 * Like text, but also parses a quoted number such as "12" into 12; fractional or out-of-range
 * values give null.
 */
private fun JsonObject.long(key: String): Long? =
    (get(key) as? JsonPrimitive)?.longOrNull

/**
 * Id obrigatório; se faltar ou não for um número, recusa com erro legível.
 */
private fun JsonObject.id(key: String): Long =
    long(key) ?: throw AgentUiError("Falta \"$key\".")
