package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import kotlin.comparisons.compareValues

/**
 * Newest modification first, because b is compared before a.
 */
private class ComparaModificatDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int = compareValues(b!!.modificat, a!!.modificat)
}
