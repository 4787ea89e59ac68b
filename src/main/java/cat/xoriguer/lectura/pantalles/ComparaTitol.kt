package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import kotlin.comparisons.compareValues

/**
 * Orders titles ignoring case; null books throw.
 */
private class ComparaTitol : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues(a!!.titol.lowercase(), b!!.titol.lowercase())
}
