package br.com.pritetec.inbox

/**
 * Informações de versão do app.
 *
 * [VERSION] é o rótulo público; [VERSION_CODE] é o número inteiro da versão.
 */
object AppInfo {
    const val NAME: String = "WeS Inbox"
    const val VERSION_CODE: Int = 122
    const val VERSION: String = "0.5.12"
}
