package br.com.pritetec.inbox.update

/** Versão nova disponível, com o que instalar nesta plataforma (null = nada pra esta). */
data class AvailableUpdate(
    val version: String,
    val code: Int,
    val installer: RemoteInstaller?,
    val playStore: String?,
    val linuxInstall: String?,
)
