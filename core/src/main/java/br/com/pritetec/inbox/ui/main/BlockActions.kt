package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.SpamReportResult
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.createBlock
import br.com.pritetec.inbox.api.previewBlock
import br.com.pritetec.inbox.api.reportSpam
import br.com.pritetec.inbox.app.launchCatching
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bloqueio e denúncia de spam. Bloquear pede confirmação com as opções de
 * escopo; denunciar pede confirmação antes de marcar como spam.
 */
class BlockActions(private val vm: MainViewModel) {

    private val app get() = vm.app

    private val _block = MutableStateFlow<BlockAsk?>(null)
    val block: StateFlow<BlockAsk?> = _block.asStateFlow()

    private val _report = MutableStateFlow<List<Long>?>(null)
    val report: StateFlow<List<Long>?> = _report.asStateFlow()

    /**
     * Endereço a bloquear: o remetente da última mensagem recebida na conversa.
     * Sem ela, o "outro lado" é o primeiro participante que não é o próprio
     * e-mail da conta.
     */
    fun senderOf(t: ThreadSummary): String? {
        val detail = vm.reader.value.detail?.takeIf { it.thread.id == t.id }
        // Only incoming messages count. Details open for a different thread are ignored.
        val fromDetail = detail?.messages?.lastOrNull { it.direction == "in" }?.from?.address
        val own = app.inbox.accounts.value.firstOrNull { it.id == t.accountId }
            ?.email?.lowercase()
        return fromDetail
            ?: t.participants.firstOrNull { it.address.lowercase() != own }?.address
    }

    /** Opções de escopo que o usuário pode usar. */
    fun optionsFor(t: ThreadSummary): List<BlockScopeOption> {
        // With no session user, the user is treated as not a superadmin.
        val admin = app.session.user?.isSuperadmin == true
        val account = app.inbox.accounts.value.firstOrNull { it.id == t.accountId }
        val project = app.inbox.projects.value.firstOrNull { it.id == t.projectId }
        return buildList {
            // Conta pessoal: só conta sem projeto.
            if (account != null && account.projectId == null)
                add(BlockScopeOption("account", "Só na minha conta ${account.email}",
                    accountId = account.id))
            // Projeto: admin do projeto; superadmin em qualquer lugar.
            if (project != null && (admin || project.role == "admin"))
                add(BlockScopeOption("project", "Em todo o projeto ${project.name}",
                    projectId = project.id))
            // Servidor: só superadmin.
            if (admin)
                add(BlockScopeOption("server",
                    "No servidor inteiro (todos os projetos e contas pessoais)"))
        }
    }

    /**
     * This repeats the checks in askBlock, so a thread that passes here opens the dialog without a
     * notice.
     */
    fun canBlock(t: ThreadSummary) = optionsFor(t).isNotEmpty() && senderOf(t) != null

    fun askBlock(t: ThreadSummary) {
        val value = senderOf(t)
        if (value == null) {
            app.notify("Não achei o remetente desta conversa.")
            return
        }
        val options = optionsFor(t)
        if (options.isEmpty()) {
            app.notify("Bloquear aqui é com o admin do projeto.")
            return
        }
        _block.value = BlockAsk(value, listOf(t.id), options)
    }

    fun dismissBlock() { _block.value = null }

    /** Prévia do efeito do bloqueio. */
    suspend fun preview(input: BlockInput): BlockPreview = app.api.previewBlock(input)

    fun confirmBlock(input: BlockInput) {
        // The dialog closes before the request starts, so a failure shows up only as a notice and
        // the dialog does not reopen.
        _block.value = null
        app.scope.launchCatching({ e ->
            app.notify("Não deu para bloquear: ${ErrorMessages.forReading(e)}")
        }) {
            val rule = app.api.createBlock(input)
            val target = if (rule.kind == "domain") "o domínio ${rule.value}" else rule.value
            // For example, purged 1 gives " e 1 mensagem apagada" and purged 3 gives " e 3
            // mensagens apagadas". Zero adds nothing.
            val purged = if (rule.purged > 0)
                " e ${rule.purged} mensage${if (rule.purged == 1) "m apagada" else "ns apagadas"}"
            else ""
            app.notify("Bloqueado: $target$purged.")
        }
    }

    fun askReport(ids: List<Long>) {
        // An empty selection opens no dialog.
        if (ids.isNotEmpty()) _report.value = ids
    }

    /** Marca como spam, denuncia e, se pedido, já oferece o bloqueio. */
    fun answerReport(confirm: Boolean, thenBlock: Boolean) {
        // The pending ids are taken and cleared before confirm is checked, so cancelling also
        // closes the dialog.
        val ids = _report.value ?: return
        _report.value = null
        if (!confirm) return
        // Loaded cobre o lote selecionado; o fallback é a conversa aberta.
        val sample = vm.lists.loaded(ids).firstOrNull()
            ?: vm.reader.value.detail?.thread?.takeIf { it.id in ids }
        // The block dialog uses a single thread from the batch, so its sender may not match other
        // selected threads.
        if (thenBlock && sample != null) askBlock(sample)
        vm.actions.run(ids, ThreadAction.Spam)
        app.scope.launchCatching({ e ->
            app.notify("A denúncia não foi registrada: ${ErrorMessages.forReading(e)}")
        }) {
            // Uma denúncia por conversa; relatório agregado ao final.
            val results = ids.map { reportOne(it) }
            val reported = results.sumOf { it.reported }
            val already = results.sumOf { it.already }
            val skipped = results.sumOf { it.skipped }
            app.notify(reportText(reported, already, skipped))
        }
    }

    /**
     * Uma recusa "protected" do servidor conta como nenhuma denúncia dessa
     * conversa, com as mensagens puladas em skipped.
     */
    private suspend fun reportOne(id: Long): SpamReportResult = try {
        app.api.reportSpam(id)
    } catch (e: ApiException) {
        // Qualquer outro motivo propaga normal.
        if (e.reason == PROTECTED)
            SpamReportResult(skipped = e.skipped ?: 0)
        else throw e
    }

    companion object {
        private const val PROTECTED = "protected"

        /**
         * Texto do relatório agregado da denúncia de spam; a nota das
         * mensagens puladas some quando skipped é 0.
         */
        fun reportText(reported: Int, already: Int, skipped: Int): String {
            val skippedNote = when (skipped) {
                0 -> ""
                1 -> " 1 mensagem do próprio site ou de projetos ficou de fora " +
                    "(spam pelo formulário se resolve no site)."
                else -> " $skipped mensagens do próprio site ou de projetos ficaram " +
                    "de fora (spam pelo formulário se resolve no site)."
            }
            // Reported wins over already. The skipped note is never added in the last branch,
            // whose text already explains why. For example, (2, 0, 1) gives "…2 mensagens…"
            // followed by the singular note.
            return when {
                reported > 0 ->
                    "Denúncia registrada: ${if (reported == 1) "1 mensagem"
                    else "$reported mensagens"}. O envio sai em instantes." + skippedNote
                already > 0 ->
                    "Essas mensagens já tinham sido denunciadas." + skippedNote
                else ->
                    "Nada denunciado: as mensagens vêm do próprio site ou de um " +
                        "projeto (formulário, assinatura ou domínio do projeto). " +
                        "Spam pelo formulário se resolve no site."
            }
        }
    }
}
