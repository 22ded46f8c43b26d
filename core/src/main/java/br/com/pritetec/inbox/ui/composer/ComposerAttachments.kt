package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.db.Local_uploads
import br.com.pritetec.inbox.editor.AttachmentPolicy
import br.com.pritetec.inbox.send.AttachmentTooLargeException
import br.com.pritetec.inbox.send.MAX_MESSAGE_BYTES_WESMAILER
import br.com.pritetec.inbox.send.formatBytes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A tira de anexos do rascunho. Os anexos ficam no registro da caixa de envios
 * (`queue.attachments`), não em State próprio. A lista fica em [_list];
 * [refresh] a relê sob demanda.
 */
class ComposerAttachments(
    private val host: ComposerHost,
    private val clientUuid: String,
    /** Se as imagens devem ser reduzidas antes de anexar. */
    private val reduceImages: () -> Boolean,
    private val onError: (String) -> Unit,
    /** Chamado ao fim de cada anexação. */
    private val onAttached: () -> Unit,
) {
    private val app get() = host.app
    private val platform get() = host.platform

    /**
     * Read at construction; remove and removeAll do not update it, so callers must call refresh.
     */
    private val _list = MutableStateFlow(app.queue.attachments(clientUuid))
    /** Os anexos do rascunho. */
    val list: StateFlow<List<Local_uploads>> = _list.asStateFlow()

    fun refresh() {
        _list.value = app.queue.attachments(clientUuid)
    }

    /** Anexa arquivos pelo caminho no aparelho. */
    fun attachFiles(paths: List<String>) {
        // Read once, before launching, so the whole batch is treated the same even if the setting
        // changes meanwhile.
        val reduce = reduceImages()
        host.scope.launch {
            for (p in paths) {
                try {
                    // If shrinking yields null, the original file is attached.
                    val source = if (reduce) platform.shrinkImage(p) ?: p else p
                    // Strips both separators, so Unix and Windows paths give a bare file name.
                    val name = p.substringAfterLast('/').substringAfterLast('\\')
                    app.queue.attachFile(clientUuid, source, name)
                } catch (e: Exception) {
                    // Um cancelamento da própria corrotina sobe; os demais erros vão para a página.
                    if (e is CancellationException) currentCoroutineContext().ensureActive()
                    // Erro num arquivo não interrompe os demais.
                    onError(
                        if (e is AttachmentTooLargeException) e.message.orEmpty()
                        else "Não foi possível anexar: ${e.message}",
                    )
                }
            }
            // Runs once per batch, after every path was tried, even when some failed.
            onAttached()
        }
    }

    /**
     * Devolve true se a área de transferência tinha uma imagem, anexando-a;
     * sem imagem, não há o que interceptar.
     */
    fun pasteImage(): Boolean {
        // Returns false only when there is no image; an oversized image still counts as handled
        // and returns true.
        val png = platform.clipboardImagePng() ?: return false
        try {
            app.queue.attachBytes(
                clientUuid,
                bytes = png,
                filename = "imagem-colada-${app.now()}.png",
                mime = "image/png",
            )
        } catch (e: AttachmentTooLargeException) {
            onError(e.message.orEmpty())
        }
        return true
    }

    fun pickFiles() {
        // Cancelar o seletor (null) não anexa nada.
        host.scope.launch { platform.pickFiles()?.let(::attachFiles) }
    }

    /** Remove um anexo do rascunho. */
    fun remove(localId: String) {
        app.queue.removeAttachment(localId)
    }

    /** Esvazia a tira toda. */
    fun removeAll() {
        for (a in _list.value) app.queue.removeAttachment(a.local_id)
    }

    fun totalBytes(): Long = _list.value.sumOf { it.size }

    /** Quantos anexos ainda não terminaram de subir. */
    fun waiting(): Int = _list.value.count { it.status != "complete" }

    /** Aviso quando os anexos passam de 25 MB em conta do projeto. */
    fun sizeWarning(projectAccount: Boolean): String? {
        val total = totalBytes()
        // Limit is 25 × 1024 × 1024 = 26,214,400 bytes, and exactly that much gives no warning.
        return if (projectAccount && total > MAX_MESSAGE_BYTES_WESMAILER) {
            "Anexos somam ${formatBytes(total)}: acima de 25 MB, o WeS Mailer do projeto não aceita a " +
                "mensagem e o servidor tenta pelo SMTP da conta. Considere reduzir ou mandar um link."
        } else null
    }

    /**
     * Encaminhar: anexar de novo os anexos da origem, baixando-os para a pasta
     * de downloads. Anexos inline não entram.
     */
    fun forward(m: Message) {
        // One folder per draft keeps files with the same name from different drafts apart.
        val dir = "${platform.downloadsDir.trimEnd('/', '\\')}/encaminhar-$clientUuid"
        for ((i, att) in m.attachments.filter { !it.inline }.withIndex()) {
            // Each attachment has its own coroutine, so one failed download does not stop the
            // others.
            host.scope.launchCatching(
                onError = { e -> onError("Anexo “${att.filename}” não pôde ser encaminhado: ${e.message}") },
            ) {
                val target = "$dir/$i-${AttachmentPolicy.safeFileName(att.filename)}"
                // Empties any earlier file with the same name, so the appended chunks do not land
                // after old content.
                platform.appendBytes(target, ByteArray(0), truncate = true)
                app.api.downloadAttachment(att.id, 0L, {}, { platform.appendBytes(target, it, truncate = false) })
                app.queue.attachFile(clientUuid, target, att.filename)
            }
        }
    }
}
