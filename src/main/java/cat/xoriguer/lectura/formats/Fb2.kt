/*
 * Parses a FictionBook 2 book given as one XML string, using substring searches and regexes.
 * metadades reads title-info for the book title, the author's first and last name, the sequence
 * name and a cover. The cover is found by following the coverpage href id to a base64 binary
 * element. contingut passes every body element to Text.deHtml in document order, so all bodies add
 * to the same block and chapter lists.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** FB2: un XML (description + body). */
internal object Fb2 {
    @OptIn(ExperimentalEncodingApi::class)
    fun metadades(xml: String): Metadades {
        // With no title-info, info is empty, so every metadata search runs on an empty string.
        val info = xml.substringAfter("<title-info>", "").substringBefore("</title-info>")
        val autor = info.substringAfter("<author>", "").substringBefore("</author>")
        // The present name parts are joined with a space. The result is null if both are missing
        // or blank.
        val nom = listOfNotNull(
            Text.etiqueta(autor, "first-name"), Text.etiqueta(autor, "last-name"),
        ).joinToString(" ").ifBlank { null }
        val serie = Regex("<sequence\\b[^>]*>").find(info)?.value?.let { Text.atribut(it, "name") }
        val portadaId = Regex("<coverpage>[\\s\\S]*?href=\"#([^\"]+)\"")
            .find(info)?.groupValues?.get(1)
        val portada = portadaId?.let { id ->
            Regex("<binary\\b[^>]*id=\"${Regex.escape(id)}\"[^>]*>([\\s\\S]*?)</binary>")
                .find(xml)?.groupValues?.get(1)?.let { dat ->
                    runCatching { Base64.decode(dat.filterNot { it.isWhitespace() }) }.getOrNull()
                }
        }
        return Metadades(Text.etiqueta(info, "book-title"), nom, serie, portada)
    }

    fun contingut(xml: String): Contingut {
        val blocs = ArrayList<Bloc>(); val caps = ArrayList<Capitol>()
        for (m in Regex("<body\\b[^>]*>([\\s\\S]*?)</body>").findAll(xml)) {
            // The regex group holds only the inner content, so an opening body tag is put back
            // before the text is handed over.
            Text.deHtml("<body>" + m.groupValues[1], blocs, caps)
        }
        return Contingut(blocs, caps)
    }
}
