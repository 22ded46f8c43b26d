package br.com.pritetec.inbox.update

import kotlinx.serialization.Serializable

/**
 * Modelo do JSON de versão remota:
 *   app     → release do app
 *   server  → string
 *   downloads → instaladores por chave
 *   playStore / linuxInstall → strings
 */
@Serializable
data class RemoteVersion(
    val app: RemoteRelease? = null,
    val server: String? = null,
    val downloads: Map<String, RemoteInstaller> = emptyMap(),
    val playStore: String? = null,
    val linuxInstall: String? = null,
)
