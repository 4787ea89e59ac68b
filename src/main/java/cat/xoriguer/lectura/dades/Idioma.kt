package cat.xoriguer.lectura.dades

/**
 * Endevina l'idioma d'un text amb les paraules més comunes de cada idioma.
 */
object Idioma {

    private val PARAULES: Map<String, Set<String>> = mapOf(
        "ca" to setOf(
            "i", "que", "de", "la", "el", "els", "les", "amb", "per", "és", "una", "dels", "va", "però",
            "seva", "també", "més", "aquest", "molt"
        ),
        "es" to setOf(
            "y", "que", "de", "la", "el", "los", "las", "con", "por", "es", "una", "del", "pero", "su",
            "también", "más", "este", "muy", "se"
        ),
        "en" to setOf(
            "the", "and", "of", "to", "is", "in", "that", "it", "with", "was", "for", "his", "her",
            "he", "she", "but", "not"
        ),
        "fr" to setOf(
            "et", "le", "les", "des", "est", "une", "dans", "que", "qui", "pas", "pour", "avec",
            "sur", "il", "elle", "mais", "du"
        )
    )

    /** Idioma més probable del text (un codi ISO de dues lletres), amb "ca" com a última opció. */
    fun detecta(text: String): String {
        // Splits on any run of characters that are not letters, the middle dot or an apostrophe,
        // so "col·lecció" and "l'home" each stay one word. Only the first 3000 words are counted,
        // which bounds the cost on long texts.
        val mots = text.lowercase().split(Regex("[^\\p{L}·']+")).filter { it.isNotEmpty() }.take(3000)
        // maxByOrNull keeps the first entry among ties, and the map keeps insertion order. So a
        // text with no matching words, such as an empty one, scores 0 everywhere and gets "ca".
        // The "?: \"ca\"" fallback only applies if PARAULES is empty.
        return PARAULES.maxByOrNull { (_, paraules) -> mots.count { it in paraules } }?.key ?: "ca"
    }
}
