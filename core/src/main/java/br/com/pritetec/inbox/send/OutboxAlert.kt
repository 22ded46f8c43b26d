package br.com.pritetec.inbox.send

/** O aviso que a caixa de saída dá. */
enum class OutboxAlert {
    /** Nada pendente. */
    None,

    /** Há envios pendentes. */
    Waiting,

    /** Algum envio pendente está em erro. */
    Problem,
}
