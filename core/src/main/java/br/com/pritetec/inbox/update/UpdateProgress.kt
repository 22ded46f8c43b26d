package br.com.pritetec.inbox.update

/** Andamento da atualização. */
sealed interface UpdateProgress {
    /** Baixando; [fraction] é a fração concluída, ou null. */
    data class Downloading(val fraction: Float?) : UpdateProgress
    /** Instalando. */
    data object Installing : UpdateProgress
    /** Falhou, com [message]. */
    data class Failed(val message: String) : UpdateProgress
}
