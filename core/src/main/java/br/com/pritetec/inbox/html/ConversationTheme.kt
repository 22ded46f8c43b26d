package br.com.pritetec.inbox.html

/** Papéis de cor que a conversa precisa além do [MailTheme]. */
data class ConversationTheme(
    val mail: MailTheme = MailTheme(),
    val muted: String = "#5f6b7a",
    val border: String = "#dfe3ea",
    val surface: String = "#f1f3f7",
    val danger: String = "#ffdad6",
    val onDanger: String = "#410002",
    /** Plataforma de toque. */
    val touch: Boolean = false,
)
