package br.com.pritetec.inbox.ui.main

/**
 * Pairs a numeric id with its display label and nothing else.
 */
class CategoryOption(val id: Long, val label: String)
