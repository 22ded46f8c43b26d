package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.deviceLabel
import br.com.pritetec.inbox.data.NotifyAccounts
import br.com.pritetec.inbox.data.ThreadChange

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Aplica ao estado local os eventos que o servidor envia em tempo real
 * (RealtimeEvent):
 *   - MessageNew      → refresca listas/contagens e dispara a notificação
 *   - ThreadUpdated   → aplica o thread na lista
 *   - ThreadDeleted   → remove da lista
 *   - OutboxUpdated   → andamento do envio de uma resposta
 *   - ConnectorFailed → aviso de falha de sincronização
 *   - Typing          → indicador "X está digitando"
 *   - AgentUi         → comando do agente para a interface
 * Os demais (acessos, contas, pastas, etiquetas, rascunhos, agente) seguem
 * para onAdmin.
 */
class ServerEventHandler(private val app: AppController) : EventSync.Target {
    override suspend fun apply(event: RealtimeEvent, live: Boolean) {
        when (event) {
            is RealtimeEvent.MessageNew -> onMessageNew(event, live)
            is RealtimeEvent.ThreadUpdated -> {
                onThreadUpdated(event)
                // Counters follow the list change, since an updated thread can change unread or
                // folder totals.
                app.refreshCountersSoon()
            }
            is RealtimeEvent.ThreadDeleted -> {
                app.applyThreadChanges(listOf(ThreadChange.Removed(event.threadId)))
                app.refreshCountersSoon()
            }
            is RealtimeEvent.OutboxUpdated -> onOutbox(event)
            is RealtimeEvent.ConnectorFailed -> {
                // Só avisa ao vivo (`live`); no replay de reconexão, não.
                if (live) {
                    app.notify(
                        "Sincronização com o projeto falhou (" +
                            "${event.action ?: "ação"}): ${event.error ?: "erro"}. " +
                            "Nova tentativa automática."
                    )
                }
            }
            // Digitação: indicador efêmero "X está digitando" na tela
            // aberta. Só no vivo — indicador velho de replay é inútil.
            is RealtimeEvent.Typing -> {
                if (live) app.onTyping(event)
            }
            // Agente remoto: comando para executar na interface.
            // Só no vivo — comando velho de replay não se executa.
            is RealtimeEvent.AgentUi -> {
                if (live) {
                    app.agentUi.onCommand(event.commandId)
                }
            }
            else -> onAdmin(event, live)
        }
    }

    private fun onDeviceLogin(event: RealtimeEvent.DeviceLogin, live: Boolean) {
        // Aviso de segurança: nesta instalação ainda não há sessão
        // (deviceId nulo), ou outro dispositivo logou na conta. Sempre com
        // o nome do aparelho, para o usuário conseguir reconhecer. O
        // próprio aparelho (mesmo deviceId) não se avisa.
        if (event.deviceId == app.session.deviceId) return
        val quem = deviceLabel(event.platform, event.name)
        app.notify(
            "Novo acesso à sua conta: $quem. Não foi você? Troque a senha " +
                "em Minha conta › Segurança."
        )
        // The in-app notice above also shows on replay; the system notification is shown only for
        // live events.
        if (live) {
            app.notifier.notify(
                "Novo acesso à sua conta",
                "$quem. Não foi você? Troque a senha em Minha conta › Segurança."
            )
        }
    }

    private fun onLoginEmailBlocked(event: RealtimeEvent.LoginEmailBlocked, live: Boolean) {
        // Muitos erros de senha para a mesma conta: avisa com o nome (se
        // houver e diferir do e-mail) e o e-mail.
        val quem = event.name?.takeIf { it.isNotBlank() && it != event.email }
            ?.let { "$it (${event.email})" } ?: event.email
        app.notify(
            "Muitas senhas erradas para $quem, de vários endereços, na última " +
                "hora: por até 1 hora, só os aparelhos já conhecidos dessa " +
                "pessoa entram."
        )
        if (live) {
            app.notifier.notify(
                "Tentativas de login bloqueadas",
                "Muitas senhas erradas para $quem."
            )
        }
    }

    private suspend fun onAdmin(event: RealtimeEvent, live: Boolean) {
        when (event) {
            is RealtimeEvent.DeviceLogin -> onDeviceLogin(event, live)
            is RealtimeEvent.LoginEmailBlocked -> onLoginEmailBlocked(event, live)
            // Contas pendentes (aprovação): refetch da lista.
            is RealtimeEvent.RegistrationCreated -> app.alerts.refreshRegistrations()
            // Alertas da home: registra o bloqueio e refaz o catálogo de
            // contas; falha do refetch é ignorada.
            is RealtimeEvent.AccountAuthBlocked -> {
                app.alerts.onAuthBlocked(event)
                try {
                    app.inbox.refreshAccounts()
                } catch (_: CancellationException) {
                    // Rethrows only if this coroutine itself was cancelled; a cancellation raised
                    // from inside the refresh is otherwise swallowed like any other failure, so
                    // the event loop keeps running.
                    currentCoroutineContext().ensureActive()
                } catch (_: Exception) {
                }
            }
            is RealtimeEvent.AccountAuthUnblocked -> {
                app.alerts.onAuthUnblocked(event.accountId)
                try {
                    app.inbox.refreshAccounts()
                } catch (_: CancellationException) {
                    // Same rule as above: our own cancellation propagates, a failed or cancelled
                    // refetch is ignored.
                    currentCoroutineContext().ensureActive()
                } catch (_: Exception) {
                }
            }
            // Mudança na estrutura de pastas de uma conta: refaz os catálogos.
            is RealtimeEvent.AccountFoldersUpdated -> app.refreshStructure()
            is RealtimeEvent.LabelsChanged -> {
                // Etiquetas: recarrega; falha é ignorada.
                try {
                    app.labels.refresh()
                } catch (_: CancellationException) {
                    // Same rule: a cancelled or failed label reload never stops event handling.
                    currentCoroutineContext().ensureActive()
                } catch (_: Exception) {
                }
            }
            // Mudança na configuração do servidor: o shell decide o que
            // recarregar.
            is RealtimeEvent.AdminChanged -> app.onAdminChanged(event)
            // Outro aparelho mexeu em rascunho: puxa o que mudou e cutuca a
            // fila para aparecer na hora.
            is RealtimeEvent.DraftUpdated -> onDraftUpdated(event.clientUuid)
            is RealtimeEvent.DraftDeleted -> {
                app.drafts.dropRemote(event.clientUuid)
                app.queue.bump()
            }
            // Só avisa quando o agente mandou um resumo do que fez.
            is RealtimeEvent.AgentActed -> {
                // A blank summary produces no notice.
                if (event.summary.isNotBlank()) app.notify("Agente: " + event.summary)
            }
            else -> {}
        }
    }

    private suspend fun onDraftUpdated(clientUuid: String) {
        val pulled = try {
            app.drafts.pullOne(clientUuid)
        } catch (_: CancellationException) {
            // If this coroutine was cancelled this throws; otherwise the failure counts as "no
            // draft" and the method returns.
            currentCoroutineContext().ensureActive()
            null
        } catch (_: Exception) {
            // Falha ao puxar não é crítica: sem rascunho, nada a avisar.
            null
        }
        // Nothing pulled means the queue is not bumped and no notice is shown.
        if (pulled == null) return
        // Aparece na fila agora, não só no próximo refresh.
        app.queue.bump()
        // Rascunho de agente: avisa com ação para abrir o rascunho.
        val from = pulled.payload.agent ?: return
        val assunto = pulled.payload.subject.ifBlank { "(sem assunto)" }
        app.notify(
            "Rascunho do agente $from: $assunto",
            NoticeAction("Abrir") { app.requestOpenDraft(clientUuid) }
        )
    }

    override suspend fun reset() {
        // A cópia local pode estar incompleta: descarta o cache e
        // recarrega a lista inteira.
        app.inbox.cache.invalidateAll()
        app.requestListRefresh()
    }

    private suspend fun onThreadUpdated(event: RealtimeEvent.ThreadUpdated) {
        // Sem `thread`: recarrega a lista (e o prefetch da conversa). Com
        // ele: aplica o snapshot e só invalida o prefetch da conversa se
        // não há cópia em cache ou se o conteúdo mudou de fato.
        val snapshot = event.thread
        if (snapshot == null) {
            app.requestListRefresh()
            app.prefetch.changed(event.threadId, false)
        } else {
            val cached = app.details.cached(event.threadId)
            // Taken before the snapshot is applied, so the comparison below uses the copy as it
            // was before this event.
            val emTela = cached?.detail?.thread
            app.applyThreadChanges(listOf(ThreadChange.Updated(snapshot)))
            // No cached copy means nothing proves the content is fresh, so the prefetch is
            // invalidated too.
            if (emTela == null || ThreadContent.changed(emTela, snapshot)) {
                app.prefetch.changed(event.threadId, false)
            }
        }
    }

    private fun onOutbox(event: RealtimeEvent.OutboxUpdated) {
        // Reconcilia o envio: o servidor reportou o andamento de uma
        // resposta. Atualiza o status na fila e a cutuca.
        app.queue.onServerStatus(event.toStatus())
        app.queue.bump()
        // "sent": o cache dessa thread foi aquecido antes do envio e está
        // desatualizado.
        val threadId = event.threadId
        // Only "sent" invalidates the prefetch; other statuses, or a missing threadId, only update
        // the queue.
        if (threadId != null && event.status == "sent") {
            app.prefetch.changed(threadId, false)
        }
    }

    private suspend fun onMessageNew(event: RealtimeEvent.MessageNew, live: Boolean) {
        // Vale em replay também: o cache da conversa está desatualizado.
        app.prefetch.changed(event.threadId, true)
        // Replay na reconexão (live=false): só atualiza listas, sem
        // notificação.
        app.requestListRefresh()
        // Cache invalidation and list refresh above run before this return, so replayed messages
        // still update lists, only without counters or notifications.
        if (!live) return
        app.newMail.tryEmit(event)
        app.refreshCounters()

        val folders = app.inbox.accounts.value.flatMap { it.folders }
        val folder = folders.firstOrNull { it.id == event.folderId }
        // INBOX ou pasta desconhecida: notifica; outras pastas, não.
        val isInbox = folder == null || folder.specialUse == "inbox"
        // Notifications stay on unless "notifications_paused" is set, and each account can be
        // switched off separately.
        val wanted = !app.prefs.bool("notifications_paused", false) &&
            NotifyAccounts.isOn(app.prefs, event.accountId)
        // Only incoming mail notifies; any other direction only refreshes lists.
        if (event.direction == "in" && isInbox && wanted) {
            app.notifier.notify(
                event.from?.shortName() ?: "E-mail novo",
                event.subject.ifBlank { "(sem assunto)" },
                event.threadId,
            )
        }
    }
}
