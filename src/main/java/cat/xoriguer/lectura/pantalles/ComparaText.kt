/*
 * Orders strings by comparing their lowercased forms, so letter case does not affect order.
 */
package cat.xoriguer.lectura.pantalles

import kotlin.comparisons.compareValues

/**
 * Case-insensitive order.
 */
private class ComparaText : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}
