package br.com.pritetec.inbox.ui.main

/** Borda de redimensionamento de um painel. */
internal enum class ResizeEdge { End, Start }
