package br.com.pritetec.inbox.platform

/**
 * Importa as contas e as assinaturas de e-mail de um perfil do Thunderbird instalado.
 */
interface ThunderbirdImporter {

    /**
     * Achado automático de perfis. Pode devolver vários.
     */
    fun findProfiles(): List<ThunderbirdProfile>

    /**
     * Pergunta ao usuário a pasta do perfil. Devolve o caminho escolhido ou `null`
     * se cancelou.
     */
    suspend fun pickProfileDir(): String?

    /**
     * Lê as contas de um perfil escolhido.
     */
    fun readAccounts(profileDir: String): List<ThunderbirdAccount>
}

