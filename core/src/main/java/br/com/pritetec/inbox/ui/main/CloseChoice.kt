package br.com.pritetec.inbox.ui.main

/** Resposta do diálogo "fechar aba com rascunho". */
enum class CloseChoice { Save, Discard, Keep }
