package br.com.pritetec.inbox.update

import br.com.pritetec.inbox.AppInfo
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.SessionManager
import br.com.pritetec.inbox.api.apiJson
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A atualização in-app. Pergunta ao servidor
 * (`<website>/version.json`) se há uma versão maior que a instalada,
 * baixa o instalador e confere a assinatura, o tamanho e o SHA-256.
 *
 * Nunca compara texto de versões (1.2.10 > 1.2.9); usa o `code`.
 * O servidor é escolhido pela pessoa no login e pode mudar: o [api]
 * lê o servidor atual a cada chamada.
 *
 * Estado em memória (banner e progresso) + um pouco em `KeyValueStore`
 * (quando foi a última checagem, a última versão vista — para o banner
 * reaparecer quando a checagem falha).
 */
class AppUpdates(
    private val api: ApiClient,
    private val kv: KeyValueStore,
    private val platformKey: String,
    private val now: () -> Long,
) {
    private val _available = MutableStateFlow<AvailableUpdate?>(null)
    val available: StateFlow<AvailableUpdate?> = _available.asStateFlow()

    private val _progress = MutableStateFlow<UpdateProgress?>(null)
    val progress: StateFlow<UpdateProgress?> = _progress.asStateFlow()

    // O código da versão cujo banner a pessoa fechou; null enquanto ela
    // quer ver.
    private var dismissed: Int? = null

    /**
     * Checagem que não atrapalha o uso: qualquer falha é engolida e
     * recoloca o banner visto da última vez.
     */
    suspend fun checkNow() {
        // When the fresh check fails, the last stored remote is re-evaluated, still respecting a
        // dismissed code.
        if (runCatching { check() }.isSuccess) return
        kv.get(KEY_FOUND)?.let { raw ->
            runCatching { apiJson.decodeFromString<RemoteVersion>(raw) }
                .getOrNull()?.let { offer(it) }
        }
    }

    /**
     * Consulta a versão publicada, anuncia a mais nova e devolve-a.
     * Guarda a hora da checagem e a versão encontrada.
     */
    suspend fun check(): AvailableUpdate? {
        val remote = fetch()
        // The raw remote is stored rather than the offer, so the fallback recomputes it against
        // this build's code.
        kv.put(KEY_CHECKED, now().toString())
        kv.put(KEY_FOUND, apiJson.encodeToString(remote))
        dismissed = null // checagem manual reabre o banner
        return offer(remote)
    }

    private fun offer(remote: RemoteVersion): AvailableUpdate? {
        val newer = newerThanThis(remote, platformKey)
        // Dismissal hides only that exact code; a higher code shows the banner again.
        _available.value = newer?.takeIf { it.code != dismissed }
        return newer
    }

    /** O usuário fechou o banner sem atualizar; não volta nesta sessão. */
    fun dismiss() {
        // Null when no banner is showing, which dismisses nothing.
        dismissed = _available.value?.code
        _available.value = null
        _progress.value = null
    }

    /** Progresso para os ajustes (download, instalação, mensagem de erro). */
    fun setProgress(p: UpdateProgress?) {
        _progress.value = p
    }

    private suspend fun fetch(): RemoteVersion {
        val url = versionUrl(api.session.serverUrl)
            ?: error("Servidor não configurado.")
        val resp = api.http.get(url)
        if (!resp.status.isSuccess()) {
            error("O servidor respondeu ${resp.status.value} em $url.")
        }
        return apiJson.decodeFromString<RemoteVersion>(resp.bodyAsText())
    }

    /**
     * Baixa [installer] para [path], conferindo o tamanho e o SHA-256.
     * [write] recebe os bytes em streaming. [verify] é a assinatura do
     * publicador, conferida antes de qualquer coisa. Relança em qualquer
     * falha.
     */
    suspend fun download(
        installer: RemoteInstaller,
        path: String,
        write: (bytes: ByteArray, first: Boolean) -> Unit,
        sha256: (path: String) -> String,
        verify: (message: String, signatureHex: String) -> Boolean,
    ) {
        // Refusal happens before any request, so an unsigned or non-https installer never reaches
        // write.
        refusal(platformKey, installer, verify)?.let { error(it) }

        _progress.value = UpdateProgress.Downloading(0f)
        api.http.prepareGet(installer.url).execute { resp ->
            if (!resp.status.isSuccess()) {
                error("Download recusado (${resp.status.value}).")
            }
            // O tamanho assinado tem preferência; o anunciado pelo servidor
            // serve só à barra de progresso.
            val total = installer.size ?: resp.contentLength()
            val channel = resp.bodyAsChannel()
            val buffer = ByteArray(256 * 1024)
            var done = 0L
            var first = true
            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // A negative count means the channel ended; zero just tries again.
                if (read < 0) break
                if (read == 0) continue
                // The buffer is reused on every pass, so write gets its own copy of just the bytes
                // read. first is true only for the first non-empty chunk.
                write(buffer.copyOf(read), first)
                first = false
                done += read
                _progress.value = UpdateProgress.Downloading(
                    if (total != null && total > 0) done.toFloat().div(total).coerceAtMost(1f) else null,
                )
            }
            // Both short and oversized downloads fail here.
            installer.size?.let { expected ->
                if (done != expected) error("Download incompleto ($done de $expected bytes).")
            }
        }

        // Nunca cede à instalação um arquivo que não confere na mão de quem
        // publicou.
        val hash = sha256(path)
        // This runs after the file is complete, so a mismatch throws before the caller installs
        // anything.
        if (!hash.equals(installer.sha256, ignoreCase = true)) {
            error("O arquivo baixado não confere (SHA-256).")
        }
    }

    companion object {
        /** Seis horas entre checagens. */
        const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
        private const val KEY_CHECKED = "update_checked_at"
        private const val KEY_FOUND = "update_found"

        /** Aceita versões comuns: `1.2.3`, `1.2.3-alpha`… */
        val VALID_VERSION = Regex("^[0-9A-Za-z.-]{1,32}$")
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "::1", "[::1]")

        /** Endereço do `version.json` na raiz do servidor. */
        fun versionUrl(serverUrl: String): String? {
            // The return inside ifBlank leaves versionUrl itself with null.
            val base = SessionManager.normalizeServerUrl(serverUrl).ifBlank { return null }
            val url = runCatching { Url(base) }.getOrNull() ?: return null
            val port = if (url.specifiedPort == 0 ||
                url.specifiedPort == url.protocol.defaultPort
            ) {
                ""
            } else {
                ":${url.specifiedPort}"
            }
            return "${url.protocol.name}://${url.host}$port/version.json"
        }

        /**
         * A versão do `version.json` que vale instalar, ou `null` se esta já
         * é a mais nova (ou se não há build para esta plataforma). [thisCode]
         * é o código deste build.
         *
         * Usa a versão do build publicada para ESTA plataforma. A versão
         * principal (`app`) continua sendo referência de build; se uma
         * plataforma publica um `code` próprio, ele decide esse canal.
         */
        fun newerThanThis(
            remote: RemoteVersion,
            platformKey: String,
            thisCode: Int = AppInfo.VERSION_CODE,
        ): AvailableUpdate? {
            val installer = remote.downloads[platformKey]
            val release = releaseFor(remote, installer) ?: return null
            // Only the numeric code is compared; the version text is just checked against
            // VALID_VERSION before it is shown.
            if (release.code <= thisCode || !VALID_VERSION.matches(release.version)) return null
            return AvailableUpdate(
                version = release.version,
                code = release.code,
                installer = installer,
                playStore = remote.playStore,
                linuxInstall = remote.linuxInstall,
            )
        }

        private fun releaseFor(
            remote: RemoteVersion,
            installer: RemoteInstaller?,
        ): RemoteRelease? {
            val installerCode = installer?.code
            // When this platform's installer carries its own code, it decides, and a missing
            // version yields no update. If any other platform publishes a code but this one does
            // not, this channel gets nothing. Only when no installer has a code does the main
            // `app` release apply.
            return if (installer != null && installerCode != null) {
                installer.version?.let { RemoteRelease(it, installerCode) }
            } else if (installer != null && remote.downloads.values.any { it.code != null }) {
                null
            } else {
                remote.app
            }
        }

        /**
         * O motivo de não instalar [installer], ou `null` se pode baixar.
         * Exige URL em https (ou http para host local) e assinatura do
         * publicador conferindo — `https` não basta sozinho porque a URL
         * sai do `version.json` que o servidor escolhido entrega.
         */
        fun refusal(
            platformKey: String,
            installer: RemoteInstaller,
            verify: (message: String, signatureHex: String) -> Boolean,
        ): String? {
            if (!secureUrl(installer.url)) {
                return "O endereço do instalador não usa https; o app não instala sozinho."
            }
            val message = signedMessage(platformKey, installer)
                ?: return "Esta versão não veio com a assinatura da WeS; o app não instala sozinho."
            if (!verify(message, installer.signature.orEmpty())) {
                return "A assinatura desta versão não confere; o app não instala sozinho."
            }
            return null
        }

        /**
         * O texto que a assinatura cobre: plataforma, versão, código, hash e
         * tamanho. `null` se falta algum campo, se algum é inválido ou se não
         * há assinatura.
         */
        fun signedMessage(platformKey: String, installer: RemoteInstaller): String? {
            val version = installer.version?.takeIf { VALID_VERSION.matches(it) } ?: return null
            val code = installer.code ?: return null
            // Only lowercase hex passes here; the comparison with the local hash below ignores
            // case.
            val sha256 = installer.sha256?.takeIf { SHA256.matches(it) } ?: return null
            // Rejects a missing size, so once refusal passes, installer.size is non-null and the
            // size check after the download always runs.
            val size = installer.size?.takeIf { it >= 0 } ?: return null
            val signature = installer.signature?.takeIf { it.isNotBlank() } ?: return null
            // The signature is made over exactly this text. Changing the header, field order,
            // separators or the final newline makes every published signature fail.
            return "WeS Inbox atualização v1" +
                "\nplataforma=$platformKey" +
                "\nversao=$version" +
                "\ncodigo=$code" +
                "\nsha256=$sha256" +
                "\ntamanho=$size" +
                "\n"
        }

        private fun secureUrl(url: String): Boolean {
            if (url.startsWith("https://", ignoreCase = true)) return true
            // Plain http passes only for a local host, and any other scheme is refused. "[::1]" is
            // listed in case the parsed host keeps its brackets.
            if (!url.startsWith("http://", ignoreCase = true)) return false
            return runCatching { Url(url).host }
                .getOrNull()
                ?.let { it in LOCAL_HOSTS } == true
        }
    }
}
