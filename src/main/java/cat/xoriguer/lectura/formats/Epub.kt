/*
 * Reads an EPUB held in an ArxiuZip. It finds the OPF package document through the full-path
 * attribute of META-INF/container.xml, or else the first entry ending in .opf, then pulls manifest
 * items out of it with regexes and resolves each href against the OPF's directory. metadades
 * returns title, creator, calibre series and cover bytes. contingut reads the spine documents in
 * order and passes each one to Text.deHtml, which fills one shared block list and one shared
 * chapter list.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut

/** EPUB: ZIP + OPF (manifest i spine) + XHTML; metadades i portada de l'OPF. */
internal class Epub(val zip: ArxiuZip) {

    /**
     * If neither source gives a path, first throws NoSuchElementException while the object is
     * being built.
     */
    private val opfCami: String =
        zip.llegeix("META-INF/container.xml")?.decodeToString()
            ?.let { Regex("full-path\\s*=\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            ?: zip.noms.first { it.endsWith(".opf", ignoreCase = true) }

    private val opf: String = zip.llegeix(opfCami)?.decodeToString()
        ?: throw IllegalStateException("OPF no trobat")

    /**
     * For example "OEBPS/content.opf" gives "OEBPS/", and an OPF at the archive root gives "".
     */
    private val base: String = opfCami.substringBeforeLast('/', "")
        .let { if (it.isEmpty()) "" else "$it/" }

    private data class Item(
        val id: String, val href: String, val tipus: String, val props: String,
    )

    /**
     * Built once, on first use. Tags without id or href are dropped.
     */
    private val items: List<Item> by lazy {
        Regex("<(?:opf:)?item\\b[^>]*>", RegexOption.IGNORE_CASE)
            .findAll(opf)
            .mapNotNull { m ->
                val t = m.value
                val id = Text.atribut(t, "id") ?: return@mapNotNull null
                val href = Text.atribut(t, "href") ?: return@mapNotNull null
                Item(id, resol(base, Text.entitats(href)),
                    Text.atribut(t, "media-type").orEmpty(),
                    Text.atribut(t, "properties").orEmpty())
            }.toList()
    }

    fun metadades(): Metadades {
        // If "</metadata>" is absent, the whole OPF is searched.
        val meta = opf.substringBefore("</metadata>", opf)
        val serie = Regex("<meta\\b[^>]*name=\"calibre:series\"[^>]*>", RegexOption.IGNORE_CASE)
            .find(meta)?.value?.let { Text.atribut(it, "content") }
        return Metadades(
            Text.etiqueta(meta, "title"),
            Text.etiqueta(meta, "creator"),
            serie,
            portada(),
        )
    }

    private fun portada(): ByteArray? {
        // Cover order: the EPUB 3 cover-image property first, then the item whose id matches meta
        // name="cover", then any image whose path contains "cover".
        val perProp = items.firstOrNull { "cover-image" in it.props }
        val idMeta = Regex("<meta\\b[^>]*name=\"cover\"[^>]*>", RegexOption.IGNORE_CASE)
            .find(opf)?.value?.let { Text.atribut(it, "content") }
        val item = perProp
            ?: items.firstOrNull { it.id == idMeta }
            ?: items.firstOrNull { it.tipus.startsWith("image/") && it.href.contains("cover", ignoreCase = true) }
        return item?.let { zip.llegeix(it.href) }
    }

    fun contingut(): Contingut {
        val perId = items.associateBy { it.id }
        val spine = Regex("<(?:opf:)?itemref\\b[^>]*>", RegexOption.IGNORE_CASE)
            .findAll(opf)
            .mapNotNull { m -> Text.atribut(m.value, "idref")?.let { perId[it] } }
            .toList()
        // Itemrefs with no matching manifest id are skipped. HTML-typed items are used only when
        // the spine yields nothing.
        val ordre = spine.ifEmpty { items.filter { "html" in it.tipus } }
        val blocs = ArrayList<Bloc>()
        val caps = ArrayList<Capitol>()
        for (item in ordre) {
            // Entries that are missing or cannot be decoded are skipped silently.
            val bs = zip.llegeix(item.href) ?: continue
            val html = Text.decodifica(bs) ?: continue
            Text.deHtml(html, blocs, caps)
        }
        return Contingut(blocs, caps)
    }

    companion object {
        /** Resol un href relatiu respecte el directori base, eliminant `.` i `..`. */
        fun resol(base: String, href: String): String {
            // For example, base "OEBPS/Text/" with href "../Img/a%20b.jpg#n" drops the fragment,
            // and ".." pops "Text", giving "OEBPS/Img/a b.jpg". Empty segments are discarded, and
            // ".." at the root is ignored.
            val segments = (base + href.substringBefore('#')).split('/').fold(mutableListOf<String>()) { acc, p ->
                when (p) {
                    "", "." -> {}
                    ".." -> if (acc.isNotEmpty()) acc.removeAt(acc.size - 1)
                    else -> acc.add(p)
                }
                acc
            }
            // Each run of consecutive escapes is decoded as a single UTF-8 byte sequence, so
            // multibyte characters stay intact.
            return segments.joinToString("/")
                .replace(Regex("(%[0-9A-Fa-f]{2})+")) { m ->
                    m.value.split('%').drop(1).map { it.toInt(16).toByte() }.toByteArray().decodeToString()
                }
        }
    }
}
