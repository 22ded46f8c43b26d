/*
 * Enumerates the three theme modes a setting can hold.
 */
package br.com.pritetec.inbox.data

enum class ThemeMode { System, Light, Dark }
