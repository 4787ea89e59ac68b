package cat.xoriguer.lectura.pantalles

import kotlin.comparisons.compareValues

private class ComparaSerie : Comparator<String> {
    // "Sense sèrie" queda al final
    override fun compare(a: String?, b: String?): Int {
        // The exact label is matched before lowercasing and replaced by U+FFFF so it sorts last.
        val strA = if (a == "Sense sèrie") "\uFFFF" else a!!.lowercase()
        val strB = if (b == "Sense sèrie") "\uFFFF" else b!!.lowercase()
        return compareValues(strA, strB)
    }
}
