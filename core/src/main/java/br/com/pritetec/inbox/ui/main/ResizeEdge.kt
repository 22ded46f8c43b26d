package br.com.pritetec.inbox.ui.main

/** Borda de redimensionamento de um painel. */
enum class ResizeEdge { End, Start }
