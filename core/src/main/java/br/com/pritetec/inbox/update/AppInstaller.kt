package br.com.pritetec.inbox.update

/**
 * Instala uma atualização já baixada, do jeito que a plataforma permite.
 */
interface AppInstaller {
    /** O que a plataforma faz com uma atualização baixada. */
    val mode: UpdateMode

    /**
     * Caminho onde a plataforma grava o pacote de uma versão. Deve rejeitar a versão
     * antes de usá-la no nome, para que nada chegue a instalar num arquivo com esse nome.
     */
    fun downloadPath(version: String): String

    /** Grava [bytes] em [path]; [first] indica o início de um novo arquivo. */
    fun write(path: String, bytes: ByteArray, first: Boolean)

    /** SHA-256 (hex) do arquivo baixado em [path], para conferir antes de instalar. */
    fun sha256(path: String): String

    /**
     * Confere a assinatura do manifesto ([message]) com o [signature] publicado. Deve devolver
     * `false` em qualquer dúvida ou erro. Por padrão não confere nada e devolve `false`.
     */
    fun verifySignature(message: String, signature: String): Boolean = false

    /**
     * Guarda a atualização pelo caminho próprio da plataforma. Por padrão não faz nada e
     * devolve `false`.
     */
    suspend fun storeUpdate(): Boolean = false

    /**
     * Instala [path], conferindo o hash antes. Devolve null em caso de sucesso,
     * ou uma mensagem de erro para mostrar ao usuário.
     */
    fun install(path: String, sha256: String): String?
}
