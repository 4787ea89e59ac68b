package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres
import kotlin.comparisons.compareValues

/**
 * Most recently read first; books with no progress entry count as time 0 and so sort last.
 */
private class ComparaLecturaDescendent(private val progres: Map<String, Progres>) : Comparator<Llibre> {
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues((progres[b!!.cami]?.darreraLectura ?: 0L),
                      (progres[a!!.cami]?.darreraLectura ?: 0L))
}
