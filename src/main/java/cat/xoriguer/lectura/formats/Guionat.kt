package cat.xoriguer.lectura.formats

/**
 * Text amb guions opcionals (U+00AD) als punts de tall sil·làbic, amb el mapeig
 * de posicions entre l'original i el text mostrat en tots dos sentits.
 * Separadors interns amb punt volat (l·l) es respecten. Només es guiona en
 * català i castellà; els altres idiomes queden sense guions.
 */
class Guionat private constructor(
    val text: String,               // transcripció mostrada (amb guions opcionals)
    private val aMostrat: IntArray, // posició a l'original -> posició a "mostrat"
    private val aOriginal: IntArray // posició a "mostrat" -> posició a l'original
) {
    /**
     * Out-of-range indexes are clamped, so negative or oversized positions map to the nearest end
     * instead of throwing.
     */
    fun mostrat(i: Int): Int = aMostrat[i.coerceIn(0, aMostrat.lastIndex)]
    fun original(i: Int): Int = aOriginal[i.coerceIn(0, aOriginal.lastIndex)]

    companion object {
        /** El guió opcional, invisible en pantalla si no s'hi talla la línia. */
        const val GUIO = '\u00AD'

        private const val VOCALS = "aeiouàáèéíïòóúüy"

        // Mínim de lletres que han de quedar davant i darrere d'un tall.
        private const val LLETRES_MIN_ABANS = 2
        private const val LLETRES_MIN_DESPRES = 3

        // Grups de consonants que no es separen en tallar.
        private val INSEPARABLES = setOf(
            "bl", "br", "cl", "cr", "dr", "fl", "fr", "gl", "gr", "pl", "pr", "tr",
            "kl", "kr", "vr"
        )

        fun de(text: String, idioma: String): Guionat {
            val n = text.length
            val punts = BooleanArray(n + 1)
            if (idioma == "ca" || idioma == "es") {
                var i = 0
                while (i < n) {
                    if (!text[i].isLetter()) { i++; continue }
                    var j = i
                    // A '·' joins the run only when a letter follows, so "l·l" stays one word and
                    // a trailing '·' ends it.
                    while (j < n && (text[j].isLetter() ||
                            (text[j] == '·' && j + 1 < n && text[j + 1].isLetter())))
                        j++
                    for (k in sillabes(text.substring(i, j), idioma)) punts[i + k] = true
                    i = j
                }
            }
            // construir "mostrat" amb els guions i els dos mapejos
            val sb = StringBuilder(n + punts.count { it })
            // Size n + 1 so the position just past the last char (a cursor at text end) also maps.
            val aMostrat = IntArray(n + 1)
            // One slot per displayed char plus the end sentinel; e.g. "casa" with 1 break gives 4
            // + 1 + 1 = 6.
            val aOriginal = IntArray(n + punts.count { it } + 1)
            for (k in 0 until n) {
                if (punts[k]) {
                    // A hyphen maps back to the letter it precedes, so a displayed index on a soft
                    // hyphen resolves to the same original position as the next letter.
                    aOriginal[sb.length] = k
                    sb.append(GUIO)
                }
                // Each letter maps to its own index, never to the hyphen before it, so a cursor at
                // a break point lands after the soft hyphen.
                aMostrat[k] = sb.length
                aOriginal[sb.length] = k
                sb.append(text[k])
            }
            aMostrat[n] = sb.length
            aOriginal[sb.length] = n
            return Guionat(sb.toString(), aMostrat, aOriginal)
        }

        /**
         * Retorna les posicions dins la paraula on s'insereix un guió (és a dir, abans
         * del caràcter d'aquella posició). Buides si la paraula no es prou llarga.
         */
        fun sillabes(paraula: String, idioma: String): List<Int> {
            // menys de 5 lletres: no es guiona
            if (paraula.count { it.isLetter() } < 5) return emptyList()
            val p = paraula.lowercase()
            // tipus per lletra: V vocal, C consonant, '·' per als punts volats
            val tipus = CharArray(p.length) { i ->
                val c = p[i]
                when {
                    c == '·' -> '·'
                    // A 'u' after q or g before e, i, é, è or í is silent and counts as a
                    // consonant, so "que" has one vowel nucleus.
                    c == 'u' && i > 0 && (p[i - 1] == 'q' || p[i - 1] == 'g')
                            && i + 1 < p.length && "ei\u00e9\u00e8\u00ed".contains(p[i + 1]) -> 'C' // u muda de que, gui
                    c == 'y' && (i + 1 >= p.length || p[i + 1] !in VOCALS) ->
                        if (i > 0 && p[i - 1] in VOCALS) 'V' else 'C' // y sense vocal darrere: vocal només després de vocal
                    c in VOCALS -> 'V'
                    else -> 'C'
                }
            }
            val r = mutableListOf<Int>()
            var k = 0
            while (k < p.length) {
                if (tipus[k] != 'V') { k++; continue }
                var c0 = k + 1
                // Adjacent vowels are treated as one nucleus, so no break is ever placed inside a
                // vowel sequence.
                while (c0 < p.length && tipus[c0] == 'V') c0++   // diftong -> nucli sencer
                var c1 = c0
                while (c1 < p.length && tipus[c1] != 'V') c1++   // el grup consonàntic
                if (c1 >= p.length) break // cap vocal més: no hi ha més talls
                tallEntre(p, c0, c1, idioma)?.let { r.add(it) }
                k = c1
            }
            // respecta el mínim de lletres a cada banda i els punts volats
            return r.filter { it >= LLETRES_MIN_ABANS && p.length - it >= LLETRES_MIN_DESPRES
                    && p[it - 1] != '·' && p[it] != '·' }
        }

        /** El punt de tall de l'interval de consonants [a, b), o null (no guionar). */
        private fun tallEntre(p: String, a: Int, b: Int, idioma: String): Int? {
            val g = p.substring(a, b)
            if (g.isEmpty() || g.contains('·')) return null // l·l: intactes
            val unitats = if (idioma == "es") setOf("ch", "ll", "rr", "qu", "gu")
                          else setOf("ny", "ll", "qu", "gu")
            fun unitatAlInici(i: Int) = i + 1 < b && p.substring(i, i + 2) in unitats
            return when (g.length) {
                1 -> a
                // A two-letter unit or inseparable pair moves whole to the next syllable;
                // otherwise it splits in the middle.
                2 -> if (g in INSEPARABLES || g in unitats) a else a + 1
                3 -> when {
                    unitatAlInici(a + 1) -> a + 1   // unitat al final del grup: va a la síl·laba següent
                    unitatAlInici(a)     -> a + 2   // unitat al principi: es queda a l'anterior
                    g.substring(1) in INSEPARABLES -> a + 1   // pos-trer
                    else -> a + 2                    // ins-ta-lar
                }
                else -> if (p.substring(b - 2, b) in INSEPARABLES) b - 2 else b - 1
            }
        }
    }
}
