/*
 * Keeps one name-keyed registry per resource kind: drawables, strings, string arrays, plurals and
 * fonts. Each registry is reached through an internal extension on Res that needs opt-in to
 * InternalResourceApi. Each map is created empty on first access and is never written to within
 * this file.
 */
package aspan.yoldas.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The default lazy mode is synchronized, so concurrent first reads still get one shared map.
 */
private val allDrawableResources: MutableMap<String, DrawableResource> by lazy { mutableMapOf() }

@InternalResourceApi
internal fun Res.getAllDrawableResources(): Map<String, DrawableResource> = allDrawableResources

private val allStringResources: MutableMap<String, StringResource> by lazy { mutableMapOf() }

@InternalResourceApi
internal fun Res.getAllStringResources(): Map<String, StringResource> = allStringResources

private val allStringArrayResources: MutableMap<String, StringArrayResource> by lazy { mutableMapOf() }

@InternalResourceApi
internal fun Res.getAllStringArrayResources(): Map<String, StringArrayResource> = allStringArrayResources

private val allPluralStringResources: MutableMap<String, PluralStringResource> by lazy { mutableMapOf() }

@InternalResourceApi
internal fun Res.getAllPluralStringResources(): Map<String, PluralStringResource> = allPluralStringResources

private val allFontResources: MutableMap<String, FontResource> by lazy { mutableMapOf() }

@InternalResourceApi
internal fun Res.getAllFontResources(): Map<String, FontResource> = allFontResources
