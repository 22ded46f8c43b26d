/*
 * Builds read-only maps from bare resource name to resource, one per resource kind, as extension
 * properties on Res. Each map is filled once, on first access, by the lazy delegate. Drawables and
 * fonts come from the per-kind collector functions, while the string, string-array and plural maps
 * are left empty.
 */
@file:OptIn(InternalResourceApi::class)

package br.com.pritetec.inbox.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>().apply {
    _collectCommonMainDrawable0Resources(this)
  }
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
  // No strings are collected, so a lookup here returns null for every key.
  mutableMapOf<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>().apply {
    _collectCommonMainFont0Resources(this)
  }
}
