package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import kotlin.comparisons.compareValues

/**
 * Largest size first, because b is compared before a.
 */
private class ComparaMidaDescendent : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int = compareValues(b!!.mida, a!!.mida)
}
