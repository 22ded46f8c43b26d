package br.com.pritetec.inbox.ui

import androidx.compose.ui.graphics.ImageBitmap
import br.com.pritetec.inbox.ui.composer.DocumentEditor
import br.com.pritetec.inbox.ui.media.MediaViewer
import br.com.pritetec.inbox.update.AppInstaller

/** Pequenas ações de plataforma usadas pela UI (sem acoplar o código comum ao JavaFX/Java). */
interface PlatformActions {
    /** Abre uma URL no navegador padrão do sistema. */
    fun openUrl(url: String)

    /** Abre um arquivo no aplicativo padrão do sistema. */
    fun openFile(path: String)

    /** Abre o seletor de arquivos; retorna os caminhos escolhidos (ou null se cancelado). */
    suspend fun pickFiles(): List<String>?

    /** Conteúdo HTML do clipboard, se houver. */
    fun clipboardHtml(): String? = null

    /** Imagem ocupando o clipboard, como bytes PNG. */
    fun clipboardImagePng(): ByteArray?

    /** Reduz a imagem em [path] para que o maior lado seja [maxSide] px. */
    fun shrinkImage(path: String, maxSide: Int = 2000): String?

    /** Decodifica bytes de imagem para um bitmap exibível no Compose. */
    fun decodeImage(bytes: ByteArray): ImageBitmap?

    /** Baixa uma imagem remota e retorna os bytes, ou null se indisponível/falhar. */
    suspend fun fetchRemoteImage(url: String): ByteArray?

    /**
     * Baixa [url] para o arquivo em [path] (cria/sobrescreve). Retorna true em sucesso.
     * Padrão reaproveita [fetchRemoteImage] (bufferiza em memória).
     */
    suspend fun downloadUrl(url: String, path: String): Boolean {
        // A null result (unavailable or failed) returns false before the file at path is created
        // or touched.
        val bytes = fetchRemoteImage(url) ?: return false
        // truncate = true replaces any existing file instead of appending to it. The whole body is
        // already held in memory at this point.
        appendBytes(path, bytes, truncate = true)
        return true
    }

    /** Pasta padrão de downloads do usuário. */
    val downloadsDir: String

    /** Nome do dispositivo. */
    fun deviceName(): String

    /** Data de hoje, como texto. */
    fun today(): String

    /** Formata data/hora ISO em algo legível para exibir na UI: data e hora completas ou, com
     *  [short], só a hora se for hoje e a data curta nos outros dias. */
    fun formatDateTime(iso: String, short: Boolean = false): String

    /** Se o app inicia automaticamente com o sistema. */
    fun isStartWithSystem(): Boolean

    /** Liga/desliga o início automático com o sistema. */
    fun setStartWithSystem(enabled: Boolean): Boolean

    /** Tamanho (bytes) de um arquivo local. */
    fun fileSize(path: String): Long

    /** Acrescenta [bytes] a [path]; `truncate` cria/zera o arquivo antes. */
    fun appendBytes(path: String, bytes: ByteArray, truncate: Boolean)

    /** Renomeia (move) o arquivo [from] para [to]. */
    fun renameFile(from: String, to: String)

    /** Visão do corpo de uma mensagem (texto/HTML). Padrão: [ComposeMailBodyView]. */
    val mailBodyView: MailBodyView get() = ComposeMailBodyView(this)

    /**
     * Visão da conversa da thread. Padrão null: a plataforma usa a visão de corpo única ([mailBodyView]).
     */
    val conversationView: ConversationView? get() = null

    /** Editor WYSIWYG de HTML do compositor, quando a plataforma tem um. Null = só texto puro. */
    fun documentEditor(): DocumentEditor? = null

    /** Visualizador de mídia embutido. Padrão null. */
    val mediaViewer: MediaViewer? get() = null

    /**
     * "Salvar como…": escolhe o destino de um anexo. Devolve o caminho escolhido, ou null se
     * cancelado (ou se a plataforma não tiver seletor). Padrão null.
     */
    suspend fun chooseSaveLocation(suggestedName: String): String? = null

    /** Pasta temporária "abrir" dentro de [downloadsDir]. */
    val openTempDir: String get() = downloadsDir.trimEnd('/', '\\') + "/abrir"

    /** Copia o arquivo [from] para [to]. */
    fun copyFile(from: String, to: String)

    /** Marca [path] como vindo da internet. Padrão: nada. */
    fun markFromInternet(path: String) {}

    /** Captura a própria janela como imagem, com largura máxima [maxWidth]. Null = indisponível. */
    suspend fun captureWindow(maxWidth: Int): ByteArray? = null

    /** Instalador de atualizações do app. Null = plataforma sem instalador local. */
    val appInstaller: AppInstaller? get() = null
}
