package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Contingut

/**
 * Cerca sense distinció de majúscules ni d'accents.
 *
 * La normalització és **substitució de caràcter per caràcter**, de manera que
 * les posicions del text normalitzat coincideixen amb les del text original.
 */
object CercaText {

    /**
     * AMB and SENSE must stay the same length: each accented letter maps to the letter at the same
     * index in SENSE.
     */
    private const val AMB   = "àáâäãèéêëìíîïòóôöõùúûüçñ"
    private const val SENSE = "aaaaaeeeeiiiiooooouuuucn"

    /**
     * Exactly one character goes out for each one that comes in, so an offset in the result is
     * also valid in the original string.
     */
    fun normalitza(s: String): String = buildString(s.length) {
        for (c in s) {
            val l = c.lowercaseChar()
            val i = AMB.indexOf(l)
            append(if (i >= 0) SENSE[i] else l)
        }
    }

    /** Totes les troballes de `q` al contingut, per ordre de lectura, fins a `maxim`. */
    fun cerca(c: Contingut, q: String, maxim: Int = 500): List<Troballa> {
        val n = normalitza(q.trim())
        // After trimming, a query of zero or one character returns no results instead of matching
        // almost everywhere.
        if (n.length < 2) return emptyList()
        val res = mutableListOf<Troballa>()
        for ((i, b) in c.blocs.withIndex()) {
            val t = normalitza(b.text)
            var p = t.indexOf(n)
            while (p >= 0) {
                res.add(Troballa(i, p, p + n.length))
                // The limit counts across all blocks, so results stop partway through a block once
                // maxim is reached.
                if (res.size >= maxim) return res
                // The search resumes after the end of the match, so overlaps are skipped: "aa" in
                // "aaa" gives only offset 0.
                p = t.indexOf(n, p + n.length)
            }
        }
        return res
    }
}
