/*
 * Turns word-processor documents into Contingut: DOCX and ODT text is read from an XML entry of an
 * ArxiuZip, and RTF is read from a string. For DOCX and ODT, regexes find each paragraph element,
 * strip its markup, decode entities and collapse whitespace, skip empty paragraphs and sort the
 * rest into title, subtitle or paragraph. Each heading also adds a Capitol that holds the index
 * its Bloc gets in the block list. RTF is scanned in one pass with a stack that scopes ignored
 * destinations to their braces, and it yields paragraphs only, with no chapters.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusBloc

/** Microsoft Word i LibreOffice Writer. */
object Oficina {

    fun docxMetadades(z: ArxiuZip): Metadades {
        // A missing core.xml becomes empty text passed to Text.etiqueta, so metadata lookup does
        // not fail the way docx does.
        val core =
            z.llegeix("docProps/core.xml")?.decodeToString().orEmpty()
        return Metadades(
            Text.etiqueta(core, "title"),
            Text.etiqueta(core, "creator"),
        )
    }

    fun docx(z: ArxiuZip): Contingut {
        val xml = z.llegeix("word/document.xml")?.decodeToString()
            ?: error("No és un document de Word")
        val blocs = mutableListOf<Bloc>()
        val capitols = mutableListOf<Capitol>()
        // The `[ >]` after `w:p` keeps `<w:pPr>` and `<w:pStyle>` from matching as paragraph
        // starts, and the lazy body stops at the first closing tag.
        Regex("<w:p[ >][\\s\\S]*?</w:p>").findAll(xml).forEach { p ->
            val p = p.value
            val estil = Regex("""<w:pStyle w:val="([^"]+)"""").find(p)
                ?.groupValues?.get(1)?.lowercase() ?: ""
            val sb = StringBuilder()
            // The `endsWith("</w:t>")` test tells text runs, whose group 1 is decoded, from
            // `<w:tab/>` and `<w:br/>`, which each add one space.
            Regex("""<w:t(?: [^>]*)?>([^<]*)</w:t>|<w:tab/>|<w:br/>""").findAll(p)
                .forEach { t ->
                    sb.append(
                        if (t.value.endsWith("</w:t>"))
                            Text.entitats(t.groupValues[1]) else " ",
                    )
                }
            // Whitespace runs become single spaces, so "  Hola \t món " becomes "Hola món".
            val text = sb.toString().replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) return@forEach
            val tipus = titol(estil)
            if (tipus != TipusBloc.PARAGRAF)
                // blocs.size is read before the append, so it is the index of this heading's own
                // Bloc: after two paragraphs, a heading gets Capitol(text, 2).
                capitols += Capitol(text, blocs.size)
            blocs += Bloc(text, tipus)
        }
        return Contingut(blocs, capitols)
    }

    /**
     * The style is already lowercased, and `matches` needs the whole name to fit, so "heading1"
     * and "heading 1" give TITOL, "heading3" gives SUBTITOL, and "heading4" or "heading10" give
     * PARAGRAF.
     */
    private fun titol(estil: String): TipusBloc = when {
        estil == "title" -> TipusBloc.TITOL
        Regex("""(heading|t[ií]tol|t[ií]tulo|titre|ttol|berschrift)\s*1""").matches(estil) ->
            TipusBloc.TITOL
        Regex("""(heading|t[ií]tol|t[ií]tulo|titre|ttol|berschrift)\s*[23]""").matches(estil) ->
            TipusBloc.SUBTITOL
        else -> TipusBloc.PARAGRAF
    }

    fun odtMetadades(z: ArxiuZip): Metadades {
        val meta = z.llegeix("meta.xml")?.decodeToString().orEmpty()
        return Metadades(
            Text.etiqueta(meta, "title"),
            Text.etiqueta(meta, "initial-creator")
                ?: Text.etiqueta(meta, "creator"),
        )
    }

    fun odt(z: ArxiuZip): Contingut {
        val xml = z.llegeix("content.xml")?.decodeToString()
            ?: error("No és un document ODT")
        // If "<office:text" is absent, the whole XML is used. `<text:s text:c="3"/>` becomes three
        // spaces, and without the count it becomes one. Tabs and line breaks become spaces before
        // paragraphs are matched.
        val cos = xml.substringAfter("<office:text", xml)
            .replace(Regex("""<text:s(?: text:c="(\d+)")?/>""")) {
                " ".repeat(it.groupValues[1].toIntOrNull() ?: 1)
            }
            .replace(Regex("""<text:(tab|line-break)/>"""), " ")
        val blocs = mutableListOf<Bloc>()
        val capitols = mutableListOf<Capitol>()
        // Group 1 is h or p and the `\1` back-reference makes the closing tag match it. `(?<!/)`
        // rejects self-closing empty paragraphs, and group 2 holds the attributes.
        Regex("""<text:(h|p)\b([^>]*)(?<!/)>([\s\S]*?)</text:\1>""").findAll(cos).forEach { m ->
            val text = Text.entitats(m.groupValues[3].replace(Regex("<[^>]+>"), ""))
                .replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) return@forEach
            // Only a one-digit level followed by a quote matches, and otherwise nivell is null.
            val nivell = Regex("""outline-level="(\d)"""").find(m.groupValues[2])
                ?.groupValues?.get(1)?.toInt()
            val tipus = when {
                // A heading with no level counts as level 1, so levels up to 1 give TITOL and
                // higher levels give SUBTITOL.
                m.groupValues[1] == "h" && (nivell ?: 1) <= 1 -> TipusBloc.TITOL
                m.groupValues[1] == "h" -> TipusBloc.SUBTITOL
                else -> TipusBloc.PARAGRAF
            }
            if (tipus != TipusBloc.PARAGRAF)
                capitols += Capitol(text, blocs.size)
            blocs += Bloc(text, tipus)
        }
        return Contingut(blocs, capitols)
    }

    // ---------------- RTF ----------------

    fun rtf(s: String): Contingut {
        val paragrafs = mutableListOf<String>()
        var actual = StringBuilder()
        // Dins d'un destí ignorat no s'emet cap text.
        var ignora = false
        var saltar = 0            // caràcters a saltar després d'un \u
        var ucSkip = 1
        // Each `{` pushes the current ignora and each `}` pops it back, so `\*` or an ignored
        // destination lasts only to the end of its group. An unmatched `}` resets ignora to false.
        val pila = ArrayDeque<Boolean>()

        fun emet(c: Char) {
            if (saltar > 0) { saltar--; return }
            if (!ignora) actual.append(c)
        }

        var i = 0
        while (i < s.length) {
            val c = s[i]
            when (c) {
                '{' -> { pila.addLast(ignora); i++ }
                '}' -> {
                    ignora = pila.removeLastOrNull() ?: false
                    i++
                }
                '\\' -> {
                    i++
                    if (i >= s.length) break
                    val n = s[i]
                    when {
                        n == '\\' || n == '{' || n == '}' -> {
                            emet(n); i++
                        }
                        n == '*' -> { ignora = true; i++ }
                        n == '\'' -> {
                            // `\'e9` gives cod 233, mapped by Text.cp1252. `i += 3` skips the
                            // quote and two hex digits.
                            val cod = s.substring(i + 1, minOf(i + 3, s.length))
                                .toIntOrNull(16)
                            if (cod != null) emet(Text.cp1252(cod))
                            i += 3
                        }
                        n == '~' -> { emet('\u00a0'); i++ }
                        n == '-' || n == '_' -> i++
                        n == '\n' || n == '\r' -> {
                            // A backslash before a line break acts like `\par`.
                            if (!ignora) { paragrafs += actual.toString(); actual = StringBuilder() }
                            i++
                        }
                        n.isLetter() -> {
                            val ini = i
                            while (i < s.length && s[i].isLetter()) i++
                            val paraula = s.substring(ini, i)
                            val nIni = i
                            if (i < s.length && (s[i] == '-' || s[i].isDigit())) {
                                i++
                                while (i < s.length && s[i].isDigit()) i++
                            }
                            val num = s.substring(nIni, i).toIntOrNull()
                            if (i < s.length && s[i] == ' ') i++ // espai final
                            when (paraula) {
                                "par", "line", "page", "sect" -> {
                                    if (!ignora) { paragrafs += actual.toString(); actual = StringBuilder() }
                                }
                                "tab" -> emet(' ')
                                "lquote" -> emet('\u2018')
                                "rquote" -> emet('\u2019')
                                "ldblquote" -> emet('\u201c')
                                "rdblquote" -> emet('\u201d')
                                "endash" -> emet('\u2013')
                                "emdash" -> emet('\u2014')
                                "bullet" -> emet('•')
                                "u" -> if (num != null) {
                                    // Negative values are signed 16-bit, so -3913 + 65536 = 61623.
                                    // The next ucSkip characters are then dropped as fallback.
                                    emet((if (num < 0) num + 65536 else num).toChar())
                                    saltar = ucSkip
                                }
                                "uc" -> ucSkip = num ?: 1
                                else -> {
                                    // Destins que no són text: s'ometen sencers.
                                    if (paraula in DESTINS_IGNORATS) ignora = true
                                }
                            }
                        }
                        else -> i++
                    }
                }
                '\n', '\r' -> i++ // als salts del fitxer no hi ha text
                else -> { emet(c); i++ }
            }
        }
        // The last paragraph is flushed even without a closing `\par`. Then whitespace is
        // collapsed and blank paragraphs are dropped.
        paragrafs += actual.toString()
        val blocs = paragrafs
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .map { Bloc(it) }
        return Contingut(blocs, emptyList())
    }

    /** Destins de control que no porten text i es poden ometre sencers. */
    private val DESTINS_IGNORATS = setOf(
        "fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "footer",
        "headerl", "headerr", "footerl", "footerr", "xmlnstbl", "listtable",
        "listoverridetable", "rsidtbl", "generator", "themedata",
        "colorschememapping", "latentstyles", "datastore", "object", "fldinst",
        "filetbl", "revtbl", "pgdsctbl", "footnote"
    )
}
