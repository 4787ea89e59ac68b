/*
 * Declares two image resources as lazily created DrawableResource objects and a collector that
 * registers both in a caller's map. Each path joins the shared prefix with drawable/<name>.png.
 */
@file:OptIn(InternalResourceApi::class)

package cat.xoriguer.lectura.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/cat.xoriguer.lectura.res/"

/**
 * The empty qualifier set gives this single item no configuration qualifiers, so the same PNG is
 * used everywhere.
 */
internal val Res.drawable.icona: DrawableResource by lazy { DrawableResource("drawable:icona",
        setOf(ResourceItem(setOf(), "${MD}drawable/icona.png", -1, -1))) }

internal val Res.drawable.logo: DrawableResource by lazy { DrawableResource("drawable:logo",
        setOf(ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" prefix of the resource id, so "logo" maps to the resource whose id
  // is "drawable:logo".
  map.put("icona", Res.drawable.icona)
  map.put("logo", Res.drawable.logo)
}
