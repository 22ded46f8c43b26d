package br.com.pritetec.inbox.platform

/** Teto para o tamanho de um anexo remoto. */
private const val MAX_REMOTE_BYTES = 500L * 1024 * 1024
