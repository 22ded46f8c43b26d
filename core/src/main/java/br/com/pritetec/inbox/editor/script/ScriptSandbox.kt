package br.com.pritetec.inbox.editor.script

// Chave, no thread local do contexto, do instante-limite (System.nanoTime) da execução.
internal const val DEADLINE_KEY = "wes.deadline"
