package br.com.pritetec.inbox.platform

/** Notifier do desktop: entrega o aviso num sink (aviso nativo) e guarda a thread. */
class DesktopNotifier : Notifier {
    /** Recebe (título, corpo) para mostrar o aviso nativo. Nulo: nenhum aviso é mostrado. */
    @Volatile var sink: ((title: String, body: String) -> Unit)? = null
    /** Thread da última notificação disparada. */
    @Volatile var lastThreadId: Long? = null

    override fun notify(title: String, body: String, threadId: Long?) {
        // The thread is recorded even when no sink is set, before the notice is shown.
        lastThreadId = threadId
        sink?.invoke(title, body)
    }
}
