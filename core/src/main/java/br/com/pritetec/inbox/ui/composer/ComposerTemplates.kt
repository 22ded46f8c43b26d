package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.ProjectField
import br.com.pritetec.inbox.api.ReplyOrder
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.UserDataTree
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.editor.TemplateBody
import br.com.pritetec.inbox.editor.VariableContext
import br.com.pritetec.inbox.editor.script.TemplateScriptError

/**
 * Respostas salvas e modelos: contexto de variáveis, lista/busca/sugestões,
 * corpo para inserir (substituições + inclusões), inserção automática no
 * início/fim e contagem de uso.
 *
 * Os dados do contato vêm do cache de [br.com.pritetec.inbox.api.ContactDetailsStore];
 * enquanto não estiverem carregados, as variáveis que dependem deles ficam vazias.
 */
class ComposerTemplates(
    private val host: ComposerHost,
    private val detail: ThreadDetail?,
    private val projectId: () -> Long?,
) {
    private val app get() = host.app

    /**
     * Contexto de variáveis para os modelos: remetente, projeto, data, usuário
     * logado, dados da conversa e dados do contato.
     */
    fun variableContext(to: String, signatureText: String?): VariableContext {
        val row = detail?.thread?.contact
        // This is the last message marked "in" in reply order. It is null when the conversation
        // has no incoming message.
        val lastIn = detail?.messages?.let(ReplyOrder::of)?.lastOrNull { it.direction == "in" }
        val pid = projectId()
        val proj = app.inbox.projects.value.find { it.id == pid }
        val toFirst = Addresses.parse(to).first.firstOrNull()
        // This only reads the cache. It stays null until prefetchProjectData or some other load
        // has filled it.
        val contactDetails = detail?.thread?.let { app.contactDetails.peek(it.id) }
        // The recipient name and email come first from the conversation's contact, then from the
        // sender of the last incoming message, then from the first address typed in "to".
        return VariableContext(
            name = row?.name ?: lastIn?.from?.name ?: toFirst?.name,
            email = row?.email ?: lastIn?.from?.address ?: toFirst?.address,
            project = proj?.name,
            date = host.platform.today(),
            signature = signatureText,
            ticket = row?.ticketCode,
            user = app.session.user?.let {
                mapOf("nome" to it.name, "email" to it.email, "cargo" to it.jobTitle).withValues()
            } ?: emptyMap(),
            message = mapOf(
                "assunto" to detail?.thread?.subject,
                "remetente" to lastIn?.from?.name,
                "remetente_email" to lastIn?.from?.address,
                "data" to lastIn?.date,
            ).withValues(),
            client = contactDetails?.user?.let { u ->
                val userEmail = UserDataTree.resolve(u.publicData, listOf("user", "email"))
                // With Map plus, the project fields win over "id", "nome" and "email" when a key
                // is the same.
                (mapOf("id" to u.id, "nome" to u.title, "email" to userEmail) + ProjectField.variables(u.fields)).withValues()
            } ?: emptyMap(),
            clientTree = contactDetails?.user?.publicData,
            contact = buildMap {
                contactDetails?.contact?.extra?.let { putAll(ProjectField.variables(it)) }
                // These keys are put after the extra fields, so the contact row overrides any
                // extra field with the same name.
                row?.let {
                    put("nome", it.name); put("name", it.name)
                    put("email", it.email)
                    put("id", it.externalId); put("external_id", it.externalId)
                    put("ticket", it.ticketCode); put("ticket_code", it.ticketCode)
                }
            }.withValues(),
        )
    }

    /** Só as entradas com valor: um campo nulo fica de fora, como se não existisse. */
    private fun Map<String, String?>.withValues(): Map<String, String> =
        mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    /**
     * Carrega antecipadamente os dados do contato da conversa, que
     * [variableContext] lê depois do cache. Falhas são ignoradas.
     */
    suspend fun prefetchProjectData() {
        val thread = detail?.thread ?: return
        // This only fetches when the thread has a contact. Any failure is dropped, and the
        // variables stay empty.
        if (thread.contact != null) runCatching { app.contactDetails.get(thread.id) }
    }

    /** Projeto ativo (se houver). */
    val project: Long? get() = projectId()

    fun list(query: String = ""): List<Template> =
        TemplateSearch.filter(app.inbox.templates.value, projectId(), detail?.thread?.categoryId, query)

    fun suggested(): List<Template> {
        // Without a category there are no suggestions. Otherwise it returns at most 6, with the
        // most used first.
        val cat = detail?.thread?.categoryId ?: return emptyList()
        return app.inbox.templates.value.filter { it.categoryId == cat }
            .sortedByDescending { it.usageCount }.take(6)
    }

    /** Corpo a inserir (com substituição e inclusões), sem a assinatura se pedido. */
    fun htmlOf(t: Template, withoutSignature: Boolean, ctx: () -> VariableContext): String =
        TemplateBody.forInsert(t, ctx(), withoutSignature)

    /** Conteúdo inicial/final vindo de modelos com inserção automática (início, fim). */
    fun automatic(ctx: () -> VariableContext): AutoTemplates {
        val pid = projectId()
        // Ordem estável: empresa, depois projeto, depois geral; dentro de cada
        // grupo por título.
        val candidates = app.inbox.templates.value
            .filter { it.autoInsert != null && it.appliesTo(pid) }
            .sortedWith(
                compareBy<Template> { if (it.isCompany) 0 else if (it.projectId != null) 1 else 2 }
                    .thenBy { it.title.lowercase() },
            )
        // Modelo cujo script falha fica de fora; o erro é registrado.
        val errors = mutableListOf<String>()
        // The bodies in each group are joined with no separator. ctx() is built again for each
        // template.
        fun html(where: String): String = candidates.filter { it.autoInsert == where }
            .mapNotNull { t ->
                try {
                    TemplateBody.forInsert(t, ctx(), withoutSignature = true)
                } catch (e: TemplateScriptError) {
                    errors += "Resposta automática \"${t.title}\": ${e.message}"
                    null
                }
            }
            .joinToString("")
        // Start is built before end, so errors from start templates are listed first.
        return AutoTemplates(html("start"), html("end"), errors)
    }

    /** Conta o uso para o ranking de sugestões; o resultado é ignorado. */
    suspend fun markUsed(t: Template) {
        app.inbox.templateUsed(t.id)
    }
}
