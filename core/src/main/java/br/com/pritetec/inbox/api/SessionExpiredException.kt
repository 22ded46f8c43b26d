package br.com.pritetec.inbox.api

/** Sessão encerrada: o usuário precisa entrar de novo. */
class SessionExpiredException(message: String = "Sessão encerrada. Entre de novo.") : Exception(message)
