package cat.xoriguer.lectura.dades

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.obj
import cat.xoriguer.lectura.formats.text
import kotlin.time.Clock

/** Idioma → nom de la secció de la llengua (capçalera `== … ==` del Wiktionary). */
val NOM_IDIOMA = mapOf(
    "ca" to "Català",
    "es" to "Español",
    "en" to "English",
    "fr" to "Français",
    "it" to "Italiano",
    "pt" to "Português",
)

/**
 * Diccionari de paraules afegides, persistit en un fitxer TSV multiplataforma
 * (`diccionari.tsv`): `paraula \t definició \t idioma \t llibre \t data`,
 * amb la definició escapada (tabuladors → espai, salts de línia → `\n`).
 */
class Diccionari(private val fitxer: String? = "diccionari.tsv") {

    val paraules: SnapshotStateList<Paraula> = mutableStateListOf()

    init {
        recarrega()
    }

    fun recarrega() {
        // Clearing first means a missing or unreadable file leaves the list empty rather than
        // keeping stale entries.
        paraules.clear()
        fitxer?.let { nom ->
            val text = Plataforma.llegeixDada(nom) ?: return@let
            text.lines().mapNotNull { linia ->
                val p = linia.split('\t')
                // Lines with fewer than five fields, including the empty last line, are skipped;
                // an unreadable date becomes 0.
                if (p.size < 5) null
                else Paraula(
                    paraula = p[0],
                    definicio = p[1].replace("\\n", "\n"),
                    idioma = p[2],
                    llibre = p[3],
                    data = p[4].toLongOrNull() ?: 0L,
                )
            }.let { paraules.addAll(it) }
        }
    }

    /** Afegeix o reemplaça una paraula (la insereix al davant, la més recent). */
    fun desa(paraula: String, definicio: String, idioma: String, llibre: String) {
        // Matching ignores case in the word but not in the language, so "Casa" replaces "casa"
        // only within the same idioma.
        paraules.removeAll { it.paraula.equals(paraula, ignoreCase = true) && it.idioma == idioma }
        paraules.add(
            0,
            Paraula(paraula, definicio, idioma, llibre, Clock.System.now().toEpochMilliseconds())
        )
        // Every change rewrites the whole file from the in-memory list.
        desaFitxer()
    }

    fun esborra(p: Paraula) {
        paraules.remove(p)
        desaFitxer()
    }

    /**
     * Tabs are replaced only in the definition and book, since a tab in the word or language would
     * shift the columns on reload.
     */
    private fun desaFitxer() {
        fitxer?.let { nom ->
            Plataforma.desaDada(nom, paraules.joinToString("\n") { p ->
                listOf(
                    p.paraula,
                    p.definicio.replace("\t", " ").replace("\n", "\\n"),
                    p.idioma,
                    p.llibre.replace("\t", " "),
                    p.data,
                ).joinToString("\t")
            })
        }
    }

    /** Obre l'article de la paraula al Wiktionary de la seva llengua, al navegador. */
    fun obre(p: Paraula) {
        Plataforma.obreWeb("https://${p.idioma}.wiktionary.org/wiki/" + codifica(p.paraula))
    }

    companion object {
        /** Títols de secció que se salten (pronunciació, etimologia, relacionats…). */
        private val FORA = Regex(
            "(Pronúncia|Etimologia|Etimología|Etymology|Pronunciation|Derivats|Compostos|" +
                "Traduccions|Traducciones|Translations|Miscel·lània|Vegeu també|Véase también|" +
                "See also|Locuciones|Referencias|Referències|Anagrames|Anagrams|Informació|" +
                "Información|Notes|Further reading|Relacionats|Hipònims|Hiperònims)",
            RegexOption.IGNORE_CASE,
        )

        /** Subtítols útils que es conserven encara que siguin de nivell 4 o més: sinònims, antònims, variants. */
        private val UTILS = Regex(
            "(Sinònims|Sinónimos|Synonyms|Antònims|Antónimos|Antonyms|Variants)",
            RegexOption.IGNORE_CASE,
        )

        /** Línies de soroll dins la secció de definicions (pronunciació, rimes…). */
        private val SOROLL = Regex(
            "^(Pronúncia|Etimologia|Etimología|Rimes|Rima|Síl·labes|Sílabas|Separació|" +
                "Anagrames|Homòfons|Parònims|Accentuació|Pronunciación|Etymology|Rhymes|Syllab)",
            RegexOption.IGNORE_CASE,
        )

        /** Formes/flexions: el paràgraf enllaça a una altra paraula («forma de X»). */
        private val REMISSIO = Regex(
            "^(?:Forma|Plural|Femení|Femenino|Masculí|Masculino|Primera|Segunda|Segona|" +
                "Tercera|Participi|Participio|Gerundi|Gerundio|Infinitiu|Imperatiu|" +
                "Feminine|Plural of|Inflection|Variant)[^.]*?\\b(?:(?:de|del|of)\\s+|d'\\s*)([\\p{L}·'-]+)\\.?\\s*$",
            RegexOption.IGNORE_CASE
        )

        private fun codifica(paraula: String): String =
            // Codificació percentual dels bytes UTF-8 (només lletres i xifres ASCII queden tal qual)
            paraula.encodeToByteArray().joinToString("") { b ->
                val c = b.toInt() and 0xff
                // Only ASCII letters and digits pass through; each byte of a multibyte character
                // is escaped, so "é" becomes %C3%A9.
                if (c.toChar().isLetterOrDigit() && c < 128) c.toChar().toString()
                else "%" + c.toString(16).padStart(2, '0').uppercase()
            }

        /** Extracte en text pla de l'article [paraula] del Wiktionary en [idioma]. */
        private suspend fun extracte(paraula: String, idioma: String): String? {
            val pag = codifica(paraula)
            val url = "https://$idioma.wiktionary.org/w/api.php" +
                "?action=query&prop=extracts&explaintext=1&redirects=1&format=json&titles=$pag"
            val cos = Plataforma.descarrega(url).decodeToString()
            val arrel = Json.llegeix(cos)
            val pagines = arrel.obj("query").obj("pages") ?: return null
            // The API keys pages by id, so the first page carrying an extract is taken whatever
            // its id.
            return pagines.values.firstNotNullOfOrNull { it.text("extract") }
        }

        /**
         * Definició de [paraula] al Wiktionary de la llengua [idioma] («ca»/«es»…).
         * Demana l'extracte en text pla i el talla a la secció de l'idioma.
         * Si la paraula és una forma flexionada («forma de…») hi afegeix la de la base.
         * Retorna null si no en troba.
         */
        suspend fun busca(paraula: String, idioma: String): String? {
            // Strips only leading and trailing characters that are not letters, middle dot, hyphen
            // or apostrophe, after turning the typographic apostrophe into a plain one, so «
            // l’home, » becomes l'home.
            val net = paraula.trim().replace('’', '\'').trim { !it.isLetter() && it != '·' && it != '-' && it != '\'' }
            if (net.isEmpty()) return null
            val sense = Lemes.senseClitics(net)
            // Tries the word as typed, in lower case, and without clitics; distinct() avoids
            // fetching the same title twice when these coincide.
            val provar = listOf(net, net.lowercase(), sense, sense.lowercase()).distinct()

            for (p in provar) {
                val cru = extracte(p, idioma) ?: continue
                val def = neteja(cru, idioma) ?: continue
                // A base equal to the word itself is ignored, which keeps a self-reference from
                // adding the same article twice.
                paraulaBase(def)?.let { base ->
                    if (!base.equals(p, ignoreCase = true)) {
                        // A failure fetching the base form must not lose the definition already
                        // found, so it falls back to def alone.
                        val baseNet = runCatching { extracte(base, idioma)?.let { neteja(it, idioma) } }.getOrNull()
                        return if (baseNet == null) def else "$def\n◆ $base\n$baseNet"
                    }
                }
                return def
            }

            // Darrera oportunitat: el lematitzador mena una forma flexionada al seu lema.
            for (p in listOf(sense.lowercase(), net.lowercase()).distinct()) {
                // Lookup errors in the lemmatiser count as no candidates, so the search ends with
                // null instead of throwing.
                for (base in runCatching { Lemes.bases(p, idioma) }.getOrDefault(emptyList())) {
                    if (base.equals(p, ignoreCase = true)) continue
                    val defBase = runCatching { extracte(base, idioma)?.let { neteja(it, idioma) } }.getOrNull() ?: continue
                    return "«$p» és una forma de «$base».\n◆ $base\n$defBase"
                }
            }
            return null
        }

        /** Si és una forma flexionada («forma de X…»), en treu la paraula base X. */
        fun paraulaBase(definicio: String): String? {
            for (linia in definicio.lines()) {                     // provem amb cada paràgraf
                // Only the first paragraph matching the pattern gives the base; its captured word
                // is returned without trailing punctuation.
                REMISSIO.find(linia.trim())?.let { return it.groupValues[1] }
            }
            return null
        }

        /**
         * Deixa només la secció en [idioma] del text pla d'un article del Wiktionary,
         * fins al següent títol de llengua (`== … ==`). Treu les seccions de pronúncia,
         * etimologia, traduccions… i els subtítols de nivell 4 o més que no siguin
         * sinònims, antònims o variants; els títols que queden es marquen amb «■».
         * Null si no queda prou text.
         */
        fun neteja(extracte: String, idioma: String): String? {
            val nom = NOM_IDIOMA[idioma]
            val linies = extracte.lines()
            val ini = if (nom != null) linies.indexOfFirst { it.trim() == "== $nom ==" } else -1
            val tros = if (ini >= 0)
                // Stops at the next level-2 heading; the [^=] keeps level-3 headings such as ===
                // Nom === inside the section.
                linies.drop(ini + 1).takeWhile { !it.trim().matches(Regex("^==\\s[^=].*\\s==$")) }
            else linies             // sense capçalera (idioma desconegut o article sense la secció)
            val sortida = ArrayList<String>()
            var salta = false
            for (l in tros) {
                // Removes directional marks before matching, otherwise a heading wrapped in them
                // would not be seen as a heading.
                val t = l.replace(Regex("[\u200E\u200F\u202A-\u202E]"), "").trim()
                val c = Regex("^(=+)\\s*(.*?)\\s*=+$").find(t)
                if (c != null) {
                    val n = c.groupValues[1].length; val titol = c.groupValues[2]
                    // salta stays set until the next heading, so every line under a skipped
                    // heading is dropped too, including deeper ones.
                    salta = FORA.containsMatchIn(titol) || (n >= 4 && !UTILS.containsMatchIn(titol))
                    if (salta) continue
                    sortida.add("■ $titol")
                    continue
                }
                if (salta || t.isEmpty() || SOROLL.containsMatchIn(t)) continue
                sortida.add(t)
            }
            // Treu els títols sense contingut (seguits d'un altre títol o al final).
            val net = sortida.filterIndexed { i, l ->
                !(l.startsWith("■") && (i == sortida.lastIndex || sortida[i + 1].startsWith("■")))
            }.joinToString("\n").trim()
            // Results of three characters or fewer, for instance a lone heading marker, count as
            // no definition.
            return net.takeIf { it.length > 3 }
        }
    }
}
