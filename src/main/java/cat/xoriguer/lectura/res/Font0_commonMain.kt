/*
 * Declares one font resource, created on first access, and a collector that adds it to a caller's
 * map under its short name.
 */
@file:OptIn(InternalResourceApi::class)

package cat.xoriguer.lectura.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/cat.xoriguer.lectura.res/"

internal val Res.font.montserrat_extrabold: FontResource by lazy { FontResource("font:montserrat_extrabold",
        setOf(ResourceItem(setOf(), "${MD}font/montserrat_extrabold.ttf", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // put replaces any existing entry with the same key, so calling this twice still leaves one
  // entry.
  map.put("montserrat_extrabold", Res.font.montserrat_extrabold)
}
