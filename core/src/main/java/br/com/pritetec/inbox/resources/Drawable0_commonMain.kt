/*
 * Declares the brand_mark drawable, with one PNG variant under the MD prefix. A collector
 * registers it under its bare name in the drawable lookup map.
 */
package br.com.pritetec.inbox.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/br.com.pritetec.inbox.resources/"

@ResourceContentHash(1171073541)
internal val Res.drawable.brand_mark: DrawableResource by lazy {
      DrawableResource(
    "drawable:brand_mark",
        setOf(
          ResourceItem(setOf(), "${MD}drawable/brand_mark.png", -1, -1),
        )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key leaves out the "drawable:" prefix that the resource id carries.
  map.put("brand_mark", Res.drawable.brand_mark)
}
