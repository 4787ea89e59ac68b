package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import kotlin.comparisons.compareValues

/**
 * Keeps the order of the previous comparator and breaks its ties by newest modification first.
 */
private class ComparaModificatDescendentPrevi(private val previous: Comparator<Llibre>) : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
               else compareValues(b!!.modificat, a!!.modificat)
    }
}
