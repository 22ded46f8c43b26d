package br.com.pritetec.inbox.editor

/** Os três slots de assinatura do usuário: um para mensagem nova, um para resposta e um para
 *  encaminhamento. */
enum class SignatureSlot { New, Reply, Forward }
