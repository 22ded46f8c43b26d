/*
 * Declares two font resources, each with one file variant under the MD prefix. A collector
 * registers both by bare name in the font lookup map. Each property is lazy, so its FontResource
 * is created only when first read, either directly or when the collector runs.
 */
package br.com.pritetec.inbox.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/br.com.pritetec.inbox.resources/"

@ResourceContentHash(-1961553496)
internal val Res.font.fa_duotone_regular: FontResource by lazy {
      FontResource(
    "font:fa_duotone_regular",
        setOf(
          ResourceItem(setOf(), "${MD}font/fa_duotone_regular.otf", -1, -1),
        )
      )
    }

@ResourceContentHash(-1788909460)
internal val Res.font.poppins_extrabold: FontResource by lazy {
      FontResource(
    "font:poppins_extrabold",
        setOf(
          ResourceItem(setOf(), "${MD}font/poppins_extrabold.ttf", -1, -1),
        )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("fa_duotone_regular", Res.font.fa_duotone_regular)
  // Put order has no effect, since the target is keyed by name.
  map.put("poppins_extrabold", Res.font.poppins_extrabold)
}
