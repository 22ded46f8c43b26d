package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.admin.TemplateDraft

import kotlinx.coroutines.CoroutineScope

/**
 * Reúne o que o composer precisa da tela que o abre: o [AppController], as ações da plataforma,
 * o escopo de corrotinas e os retornos de descarte e de novo modelo.
 */
class ComposerHost(
  val app: AppController,
  val platform: PlatformActions,
  val scope: CoroutineScope,
  val onDiscarded: (ComposerViewModel) -> Unit,
  /** Chamado com um novo modelo; por padrão não faz nada. */
  val onNewTemplate: (TemplateDraft) -> Unit = {},
)
