package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma

/** Els lemes (les paraules base) d'una forma, a partir de trossos descarregats
 *  segons els tres primers codis de la paraula. */
object Lemes {
    private const val WEB = "https://dades.example/paraules/dades/lemes"
    private val ALFA = mapOf(
        "ca" to "ABCDEFGHIJLMNOPQRSTUVXZÇŁŊ", // sense K, W, Y
        "es" to "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ",
    )
    private val trossos = mutableMapOf<String, List<Pair<String, String>>>() // clau -> (paraula, lema)
    private const val AMB = "ÀÁÂÄÈÉÊËÌÍÎÏÒÓÔÖÙÚÛÜ"
    private const val SENSE = "AAAAEEEEIIIIOOOOUUUU"

    /** El codi (la posicio a l'alfabet de cada lletra) d'una forma, en majuscules i sense accents;
     *  null si l'idioma no es conegut o si porta algun caracter fora de l'alfabet. */
    fun codifica(paraula: String, idioma: String): List<Int>? {
        val alfa = ALFA[idioma] ?: return null
        var s = paraula.uppercase()
        // Catalan digraphs become single letters first (L·L to Ł, NY to Ŋ, QU/QÜ to Q), so each
        // counts as one code.
        if (idioma == "ca") s = s.replace(Regex("L[·.ŀ]L|ĿL"), "Ł").replace("NY", "Ŋ").replace(Regex("QÜ|QU"), "Q")
        val codi = ArrayList<Int>(s.length)
        for (c in s) {
            val i = AMB.indexOf(c)
            // Accented vowels map to the bare vowel at the same position; Ç keeps its own place.
            val n = if (i >= 0) SENSE[i] else c // sense accent
            val pos = alfa.indexOf(n)
            if (pos < 0) return null
            codi.add(pos)
        }
        return codi
    }
    /** Els tres primers valors del codi, de dues xifres cadascun: el nom del tros. */
    fun clau(codi: List<Int>) = codi.take(3).joinToString("") { it.toString().padStart(2, '0') }

    /** Totes les paraules base d'aquesta forma. Buit si no es pot codificar, si es massa curta
     *  o si no s'ha pogut descarregar el tros. */
    suspend fun bases(paraula: String, idioma: String): List<String> {
        val codi = codifica(paraula, idioma) ?: return emptyList()
        // A one-letter form has no piece to look up.
        if (codi.size < 2) return emptyList()
        val k = "$idioma/${clau(codi)}"
        // A failed download is cached as an empty list, so it is not retried for this key.
        val tros = trossos[k] ?: runCatching {
            Plataforma.descarrega("$WEB/$k.txt").decodeToString().lines().filter { it.isNotBlank() }
                .map { l -> val p = l.split('\t'); p[0] to (p.getOrNull(1)?.takeIf { it.isNotBlank() } ?: p[0]) }
        }.getOrElse { emptyList() }.also { trossos[k] = it }
        // Every word in the piece sharing its first three codes is decoded again; only exact
        // full-code matches count.
        return tros.filter { codifica(it.first, idioma) == codi }.map { it.second }.distinct()
    }

    /** Els pronoms que es poden enganxar amb guionet o apostrof darrere una paraula. */
    private val PRONOMS = setOf("me", "te", "se", "nos", "vos", "los", "les", "lo", "la", "li", "hi", "ho", "ne", "us", "m", "t", "s", "n", "l", "ns", "ls")

    /** La paraula sense el clitic apostrofat de davant ni els pronoms enganxats de darrere.
     *  Si el que va darrere no son tots pronoms, la part de darrere es queda. */
    fun senseClitics(paraula: String): String {
        var p = paraula.replace('’', '\'')
        // Treu els clitics en apostrof de davant (`l'`, `m'`, `s'`...), tant en recta com en corba.
        Regex("^(?i)(l|d|m|n|s|t)'(?=\\p{L})").find(p)?.let { p = p.substring(it.range.last + 1) }
        val tall = p.indexOfFirst { it == '-' || it == '\'' }
        // A mark at position 0 is not treated as a cut.
        if (tall > 0) {
            val resta = p.substring(tall + 1).split('-', '\'').filter { it.isNotEmpty() }
            // Cut only when every following part is a pronoun, e.g. "dona-li" gives "dona" but
            // "porta-veu" stays.
            if (resta.isNotEmpty() && resta.all { it.lowercase() in PRONOMS }) p = p.substring(0, tall)
        }
        return p
    }
}
