/*
 * Searches online book catalogues, turns their results into pages of entries, and saves a chosen
 * entry's file to the downloads folder. cerca picks the source: Wikisource goes through its JSON
 * search API, while Gutenberg and plain OPDS servers are fetched as Atom XML and parsed by
 * llegeixOpds. Each page carries an opaque next-page token that the caller passes back unchanged
 * as seguent: a numeric offset for Wikisource and an absolute URL for OPDS. baixa takes an entry
 * from any of these pages, checks the bytes and writes them under a name that does not collide
 * with an existing file. The user's own OPDS sources are kept in a tab-separated data file by meus
 * and desaMeus.
 */
package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.Text
import cat.xoriguer.lectura.formats.llista
import cat.xoriguer.lectura.formats.obj
import cat.xoriguer.lectura.formats.text

/** Catàlegs de llibres: Wikisource, Gutenberg i servidors OPDS. */
object Cataleg {

    suspend fun cerca(font: FontLlibres, q: String, seguent: String? = null): PaginaCataleg = when (font) {
        is FontLlibres.Wikisource -> wikisource(font, q, seguent)
        is FontLlibres.Gutenberg -> {
            // Blank parts are dropped, so q "Dickens" with idioma "en" gives "Dickens l.en", and a
            // blank q with no idioma gives an empty query.
            val consulta = listOfNotNull(q.trim().ifEmpty { null }, font.idioma?.let { "l.$it" })
                .joinToString(" ")
            // A next-page URL, when given, replaces the search URL entirely, so the query is only
            // encoded on the first page.
            val p = opds(seguent ?: ("https://www.gutenberg.org/ebooks/search.opds/?query=" + codifica(consulta)))
            // Només els que tenen fitxer descarregable
            p.copy(entrades = p.entrades.filter { it.baixada != null })
        }
        is FontLlibres.Opds -> {
            val p = opds(seguent ?: font.url)
            // The filter is case-insensitive and applies only to the entries of the page just
            // fetched, not to the whole server.
            if (q.isBlank()) p else p.copy(entrades =
                p.entrades.filter { it.titol.contains(q, true) || it.autor?.contains(q, true) == true })
        }
    }

    // Cerca a l'API de Wikisource i baixa els llibres via WS Export
    private suspend fun wikisource(font: FontLlibres.Wikisource, q: String, seguent: String?): PaginaCataleg {
        if (q.isBlank()) return PaginaCataleg(emptyList())
        // A missing or non-numeric token starts from the first result, and each page asks for 40
        // results.
        val offset = seguent?.toIntOrNull() ?: 0
        val api = "https://${font.idioma}.wikisource.org/w/api.php?action=query&list=search" +
            "&srnamespace=0&srlimit=40&sroffset=$offset&format=json&srsearch=${codifica(q)}"
        val j = Json.llegeix(Plataforma.descarrega(api).decodeToString())
        val res = j.obj("query").llista("search")
        val entrades = res.mapNotNull { r ->
            val titol = r.text("title") ?: return@mapNotNull null
            if (titol.contains('/')) return@mapNotNull null // subpàgines = capítols sols
            val resum = r.text("snippet")?.replace(Regex("<[^>]+>"), "")?.let { Text.entitats(it).trim() }
            EntradaCataleg(
                titol, resum = resum,
                baixada = "https://ws-export.wmcloud.org/?format=epub&lang=${font.idioma}" +
                    "&page=${codifica(titol.replace(' ', '_'))}",
                idioma = font.idioma,
            )
        }
        // The cast only accepts a Double; any other type, or no continue object, means there is no
        // next page.
        val mes = (j.obj("continue")?.get("sroffset") as? Double)?.toInt()?.toString()
        return PaginaCataleg(entrades, mes)
    }

    /**
     * The feed URL itself is the base against which relative links in the feed are resolved.
     */
    suspend fun opds(url: String): PaginaCataleg = llegeixOpds(Plataforma.descarrega(url).decodeToString(), url)

    fun llegeixOpds(xml: String, base: String): PaginaCataleg {
        // Only text before the first entry is searched for feed-level links and the title, so an
        // entry's own "next" link or title cannot be mistaken for the feed's.
        val capcalera = xml.substringBefore("<entry")
        val seguent = enllacos(capcalera).firstOrNull { it.rel == "next" }?.let { absolut(base, it.href) }
        val titolFeed = Text.etiqueta(capcalera, "title")

        val entrades = Regex("<entry\\b[\\s\\S]*?</entry>").findAll(xml).mapNotNull { m ->
            val e = m.value
            // Entries without a title are dropped.
            var titol = Text.etiqueta(e, "title") ?: return@mapNotNull null
            val autor = Regex("<author>[\\s\\S]*?</author>").find(e)?.value?.let { Text.etiqueta(it, "name") }
            val resum = (Text.etiqueta(e, "summary") ?: Text.etiqueta(e, "content"))?.take(300)
            val ll = enllacos(e)

            // Portada: la imatge completa o, si no n'hi ha, la miniatura (sense URI data:)
            val portada = (ll.firstOrNull { it.rel == "http://opds-spec.org/image" && !it.href.startsWith("data:") }
                ?: ll.firstOrNull { it.rel == "http://opds-spec.org/image/thumbnail"
                    && !it.href.startsWith("data:") })?.href

            // Adquisició: el millor format disponible
            val adquisicions = ll.filter { it.rel.startsWith("http://opds-spec.org/acquisition") }
            // The order of PREFERITS decides the choice: an entry that offers both PDF and EPUB
            // gets the EPUB, and the type is matched as a prefix so that parameters after it are
            // allowed.
            val millor = PREFERITS.firstNotNullOfOrNull { (tipus, ext) ->
                adquisicions.firstOrNull { it.type.startsWith(tipus) }?.let { it to ext }
            }
            val navega = ll.firstOrNull { it.type.contains("opds-catalog") || it.rel == "subsection" }?.href

            // Without a known type the extension falls back to "epub" and no download link is set.
            var baixada = millor?.first?.let { absolut(base, it.href) }
            var ext = millor?.second ?: "epub"
            var imatge = portada?.let { absolut(base, it) }
            // Llibres del Gutenberg: EPUB3 amb imatges i portada directa
            val gid = Regex("gutenberg\\.org/ebooks/(\\d+)").find(Text.etiqueta(e, "id") ?: "")?.groupValues?.get(1)
            var idioma: String? = null
            if (gid != null) {
                baixada = "https://www.gutenberg.org/ebooks/$gid.epub3.images"
                ext = "epub"
                imatge = "https://www.gutenberg.org/cache/epub/$gid/pg$gid.cover.medium.jpg"
                // "Títol (Spanish)" → idioma a part i títol net
                Regex("\\s*\\(([A-Za-z ]+)\\)$").find(titol)?.let {
                    // For a title such as "Don Quijote (Spanish)", idioma becomes "Spanish" and
                    // the title becomes "Don Quijote".
                    idioma = it.groupValues[1]; titol = titol.removeRange(it.range)
                }
                titol = titol.replace(Regex("\\s+:\\s+"), ": ")
            }
            // For Gutenberg entries the summary text is put in autor and resum is left empty; a
            // navigation link is kept only when nothing can be downloaded, and entries with
            // neither link are dropped.
            EntradaCataleg(
                titol, autor = if (gid != null) resum else autor, resum = if (gid != null) null else resum,
                portada = imatge, baixada = baixada, extensio = ext,
                navega = if (baixada == null && navega != null) absolut(base, navega) else null,
                idioma = idioma,
            )
        }.filter { it.baixada != null || it.navega != null }.toList()

        return PaginaCataleg(entrades, seguent, titolFeed)
    }

    /**
     * Links without href are skipped, while a missing rel or type becomes an empty string so that
     * the prefix and equality tests above simply fail.
     */
    private fun enllacos(xml: String): List<Enllac> = Regex("<link\\b[^>]*>").findAll(xml).mapNotNull {
        val e = it.value
        Enllac(Text.atribut(e, "rel") ?: "", Text.atribut(e, "type") ?: "",
            Text.atribut(e, "href") ?: return@mapNotNull null)
    }.toList()

    // Resol un href relatiu respecte a l'URL base
    fun resol(base: String, href: String): String = when {
        href.startsWith("http://") || href.startsWith("https://") -> href
        href.startsWith("//") -> base.substringBefore("//") + href
        href.startsWith("/") -> (Regex("^(https?://[^/]+)").find(base)?.value ?: "") + href
        // A base with no path after the host keeps the whole base.
        Regex("^https?://[^/]+$").matches(base) -> "$base/$href"
        else -> base.substringBeforeLast('/') + "/" + href
    }

    suspend fun baixa(e: EntradaCataleg): String {
        val url = e.baixada ?: error("Aquesta entrada no es pot baixar")
        val bytes = Plataforma.descarrega(url)
        // Un fitxer massa petit o un EPUB sense capçalera ZIP és una plana d'error del servidor
        check(bytes.size >= 200) { "El fitxer baixat és buit" }
        // The size check runs first, so bytes[0] and bytes[1] always exist here; an EPUB is a ZIP
        // file, which starts with "PK".
        check(e.extensio != "epub" || (bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte())) {
            "El servidor no ha tornat un EPUB (potser està ocupat; torna-ho a provar)"
        }
        // Authors of 60 characters or more are left out, characters not allowed in file names
        // become spaces, and the name is cut to 120 characters.
        val nom = listOfNotNull(e.titol, e.autor?.takeIf { it.length < 60 })
            .joinToString(" - ")
            .replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ").replace(Regex("\\s+"), " ").trim().take(120)
        var camí = "${Plataforma.carpetaBaixades()}/$nom.${e.extensio}"
        // A name that is already taken gets a counter added, so "Títol.epub" is followed by "Títol
        // (2).epub", then "Títol (3).epub".
        var n = 2
        while (Plataforma.existeix(camí)) { camí = "${Plataforma.carpetaBaixades()}/$nom ($n).${e.extensio}"; n++ }
        Plataforma.escriu(camí, bytes)
        return camí
    }

    private data class Enllac(val rel: String, val type: String, val href: String)

    private val PREFERITS = listOf(
        "application/epub+zip" to "epub",
        "application/x-fictionbook" to "fb2", "application/fb2" to "fb2",
        "application/x-mobipocket-ebook" to "mobi",
        "application/pdf" to "pdf", "application/vnd.comicbook+zip" to "cbz",
        "text/plain" to "txt",
    )

    /**
     * Hrefs come straight from XML, so entities such as &amp; are decoded before the URL is
     * resolved.
     */
    private fun absolut(base: String, href: String) = resol(base, Text.entitats(href))

    private fun codifica(s: String) = buildString {
        for (b in s.encodeToByteArray()) {
            val v = b.toInt() and 0xFF
            // Text is encoded as UTF-8 bytes, and only ASCII letters, digits and "-_.~" are kept
            // as they are, so a space becomes "%20" and "é" becomes "%C3%A9".
            if (v.toChar().isLetterOrDigit() && v < 128 || v.toChar() in "-_.~") append(v.toChar())
            else { append('%'); append("0123456789ABCDEF"[v shr 4]); append("0123456789ABCDEF"[v and 15]) }
        }
    }

    // Catàlegs OPDS afegits per l'usuari, desats a cataleg.tsv (nom, tabulador, url)
    fun meus(): List<FontLlibres.Opds> = Plataforma.llegeixDada("cataleg.tsv")?.lines()?.mapNotNull { l ->
        l.split('\t').takeIf { it.size == 2 && it[1].startsWith("http") }?.let { FontLlibres.Opds(it[0], it[1]) }
    } ?: emptyList()

    /**
     * The format is the one meus reads back, one name, a tab and a URL per line; meus skips any
     * line that does not split into exactly two fields with a URL starting with "http".
     */
    fun desaMeus(l: List<FontLlibres.Opds>) =
        Plataforma.desaDada("cataleg.tsv", l.joinToString("\n") { "${it.nom}\t${it.url}" })
}
