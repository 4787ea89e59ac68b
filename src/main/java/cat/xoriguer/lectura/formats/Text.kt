package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusBloc

/* --------------------------------------------------------------------------
 * LECTOR DE CONTINGUT COMPARTIT PELS FORMATS DE TEXT PLA I HTML.
 *
 * Es llegeix a BYTES i cada codificació (UTF-8, UTF-16 amb BOM,
 * Windows-1252) es decodifica amb regles pròpies.
 * -------------------------------------------------------------------------- */

internal object Text {

    private val reBloc = Regex(
        "<(/?)(p|div|h[1-6]|li|br|tr|blockquote|section|title|subtitle|v|stanza|empty-line)\\b[^>]*?(/?)>",
        RegexOption.IGNORE_CASE
    )

    /** Decodifica un llibre sencer de bytes a text. */
    fun decodifica(bytes: ByteArray): String {
        var b = bytes
        // BOM d'UTF-8: es descarta i la resta es decodifica normalment.
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte()) {
            b = b.copyOfRange(3, b.size)
        }
        if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte()) return utf16(b, 2, true)
        if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte()) return utf16(b, 2, false)
        val utf8 = b.decodeToString()
        if ('\uFFFD' !in utf8) return utf8
        // No és UTF-8 vàlid: es llegeix com a Windows-1252.
        val sb = StringBuilder(b.size)
        for (x in b) sb.append(cp1252(x.toInt() and 0xFF))
        return sb.toString()
    }

    /** Windows-1252: caràcters del rang 0x80..0x9F. */
    private val CP1252 =
        "\u20AC\u0081\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u008D\u017D\u008F" +
            "\u0090\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u009D\u017E\u0178"

    fun cp1252(v: Int): Char = if (v in 0x80..0x9F) CP1252[v - 0x80] else v.toChar()

    private fun utf16(b: ByteArray, from: Int, little: Boolean): String {
        val sb = StringBuilder()
        var i = from
        while (i + 1 < b.size) {
            val lo = b[i].toInt() and 0xFF
            val hi = b[i + 1].toInt() and 0xFF
            sb.append((if (little) (hi shl 8) or lo else (lo shl 8) or hi).toChar())
            i += 2
        }
        return sb.toString()
    }

    // ----- text pla ----------------------------------------------------------

    /** Text pla: si hi ha línies buides, separen els paràgrafs; si no, cada
     *  línia és un paràgraf. Els blocs curts que comencen com a capítol o
     *  part es marquen com a títols i es registren com a capítols. */
    fun deTextPla(s: String): Contingut {
        val net = s.replace("\r\n", "\n").replace('\r', '\n')
        val buits = net.contains("\n\n")
        val parts = if (buits) net.split(Regex("\n[ \t]*\n\\s*"))
                        else net.split('\n')
        val blocs = parts.map { it.replace(Regex("\\s*\n\\s*"), " ").trim() }
            .filter { it.isNotEmpty() }.map { Bloc(it) }
        val caps = blocs.withIndex()
            .filter { (_, b) ->
                b.text.length < 60 &&
                    Regex("^(cap[ií]tol|chapter|cap[ií]tulo|part|parte)\\b.*", RegexOption.IGNORE_CASE).matches(b.text)
            }
            .map { Capitol(it.value.text, it.index) }
        val amb = blocs.mapIndexed { i, b ->
            if (caps.any { it.bloc == i }) b.copy(tipus = TipusBloc.TITOL) else b
        }
        return Contingut(amb, caps)
    }

    // ----- html --------------------------------------------------------------

    /** HTML a blocs: suprimeix scripts, estils i capçalera; els títols i
     *  subtítols curts es registren com a capítols. */
    fun deHtml(html: String, sortida: MutableList<Bloc>, capitols: MutableList<Capitol>) {
        val ossos = html.substringAfter("<body", html).let { if (it === html) html else it.substringAfter('>') }
        val net = ossos.replace(Regex("<(script|style|head)\\b[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), "")
        var tipus = TipusBloc.PARAGRAF
        val buit = StringBuilder()
        var cursor = 0
        for (m in reBloc.findAll(net)) {
            buit.append(net, cursor, m.range.first); cursor = m.range.last + 1
            val tancada = m.groupValues[1] == "/"
            val nom = m.groupValues[2].lowercase()
            deHtmlBuida(buit, tipus, capitols, sortida)
            if (!tancada) {
                tipus = when (nom) {
                    "h1", "h2", "title" -> TipusBloc.TITOL
                    "h3", "h4", "subtitle" -> TipusBloc.SUBTITOL
                    else -> if (tipus == TipusBloc.PARAGRAF || nom != "p") TipusBloc.PARAGRAF else tipus
                }
            } else if (nom.startsWith("h") || nom == "title" || nom == "subtitle") {
                tipus = TipusBloc.PARAGRAF
            }
        }
        buit.append(net, cursor, net.length)
        deHtmlBuida(buit, tipus, capitols, sortida)
    }

    private fun deHtmlBuida(buit: StringBuilder, tipus: TipusBloc, capitols: MutableList<Capitol>, sortida: MutableList<Bloc>) {
        val t = entitats(buit.replace(reEtiqueta, "")).replace(reEspais, " ").trim()
        if (t.isNotEmpty()) {
            val cap = tipus != TipusBloc.PARAGRAF && t.length < 120
            if (cap) capitols.add(Capitol(t, sortida.size))
            sortida.add(Bloc(t, if (cap) tipus else TipusBloc.PARAGRAF))
        }
        buit.clear()
    }

    private val reEtiqueta = Regex("<[^>]*>")
    private val reEspais = Regex("\\s+")

    /** Entitats HTML/XML. */
    private val reEntitat = Regex("&(#?[A-Za-z0-9]+);")

    /** Substitueix les entitats numèriques i amb nom; les desconegudes es
     *  deixen tal qual. */
    fun entitats(s: String): String = reEntitat.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") -> e.substring(2).toIntOrNull(16)?.let { codi(it) } ?: m.value
            e.startsWith("#") -> e.substring(1).toIntOrNull()?.let { codi(it) } ?: m.value
            else -> NOMS[e] ?: NOMS[e.lowercase()] ?: m.value
        }
    }

    /** Punt de codi → text; per sobre de 0xFFFF es compon com a parell
     *  subrogat. */
    private fun codi(c: Int): String {
        if (c < 0x10000) return c.toChar().toString()
        val v = c - 0x10000
        return charArrayOf(
            (0xD800 + (v shr 10)).toChar(),
            (0xDC00 + (v and 0x3FF)).toChar()
        ).concatToString()
    }

    /** Text d'un element, sense etiquetes internes ni espais repetits; null si
     *  queda buit. */
    fun etiqueta(xml: String, nom: String): String? =
        Regex("<(?:[\\w.-]+:)?" + nom + "(?:\\s[^>]*)?>([\\s\\S]*?)</(?:[\\w.-]+:)?" + nom + ">", RegexOption.IGNORE_CASE)
            .find(xml)?.groupValues?.get(1)
            ?.let { entitats(it.replace(reEtiqueta, "")).replace(reEspais, " ").trim().ifEmpty { null } }

    /** Valor d'un atribut dins d'una etiqueta. */
    fun atribut(etiqueta: String, nom: String): String? =
        Regex("(?<![\\w-])" + nom + "\\s*=\\s*([\"'])([\\s\\S]*?)\\1", RegexOption.IGNORE_CASE).find(etiqueta)?.groupValues?.get(2)

    private val NOMS = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "laquo" to "\u00AB", "raquo" to "\u00BB",
        "mdash" to "\u2014", "ndash" to "\u2013", "hellip" to "\u2026", "middot" to "\u00B7", "lsquo" to "\u2018", "rsquo" to "\u2019",
        "ldquo" to "\u201C", "rdquo" to "\u201D", "iexcl" to "\u00A1", "iquest" to "\u00BF", "copy" to "\u00A9"
    )
}
