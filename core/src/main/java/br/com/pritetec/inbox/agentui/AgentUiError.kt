package br.com.pritetec.inbox.agentui

/** Falha de execucao de um comando de UI do agente. */
class AgentUiError(message: String) : Exception(message)
