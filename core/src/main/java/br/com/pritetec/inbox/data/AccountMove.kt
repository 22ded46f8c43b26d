package br.com.pritetec.inbox.data

/**
 * Move de posição de uma conta.
 */
enum class AccountMove { Up, Down, Top }
