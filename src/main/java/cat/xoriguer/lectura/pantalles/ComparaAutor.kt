package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre
import kotlin.comparisons.compareValues

private class ComparaAutor : Comparator<Llibre> {
    // Els llibres sense autor queden al final
    override fun compare(a: Llibre?, b: Llibre?): Int =
        compareValues((a!!.autor ?: "\uFFFF").lowercase(),
                      (b!!.autor ?: "\uFFFF").lowercase())
}
