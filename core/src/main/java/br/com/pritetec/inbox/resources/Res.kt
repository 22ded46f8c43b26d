/*
 * Nested objects serve as receivers for typed accessors such as Res.drawable.brand_mark. readBytes
 * and getUri resolve a relative path against the same composeResources prefix that MD holds.
 */
package br.com.pritetec.inbox.resources

import org.jetbrains.compose.resources.InternalResourceApi

internal object Res {
  object array
  object drawable
  object font
  object plurals
  object string

  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/br.com.pritetec.inbox.resources/$path")

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/br.com.pritetec.inbox.resources/$path")
}
