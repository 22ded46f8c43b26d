package br.com.pritetec.inbox.data

/** Áreas cujo tamanho de fonte é ajustável. */
enum class FontArea { Folders, List, Content, Side, Chrome }
