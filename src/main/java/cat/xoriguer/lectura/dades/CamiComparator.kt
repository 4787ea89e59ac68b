/*
 * Sorts books by their cami string, using String.compareTo's case-sensitive lexicographic order.
 */
package cat.xoriguer.lectura.dades

class CamiComparator : Comparator<Llibre> {
    override fun compare(a: Llibre, b: Llibre): Int = a.cami.compareTo(b.cami)
}
