/*
 * Reads e-book files by format, returning metadata, full content or a paged document. ZIP-based
 * formats go through ambZip, which closes the archive after use. Plain-text formats are read whole
 * and decoded first. metadades turns any failure into null. contingut, paginat and the CBR path
 * throw, often with the user-facing text from missatgeNoSuportat. CBR files are sniffed: a ZIP
 * signature is opened as ZIP, anything else must be a RAR listing image entries.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.Format

/** Punt d'entrada per llegir metadades i contingut segons el format detectat. */
object Llegidors {
    /** Metadades del llibre, o null si la lectura falla. */
    fun metadades(cami: String, format: Format): Metadades? = try { metadadesOError(cami, format) } catch (_: Throwable) { null }

    /**
     * Closes the archive in finally even when f throws, so f must extract everything it needs
     * before returning; null means only that the archive could not be opened.
     */
    private fun <T> ambZip(cami: String, f: (ArxiuZip) -> T): T? {
        val zip = Plataforma.obreZip(cami) ?: return null
        return try { f(zip) } finally { zip.tanca() }
    }

    /**
     * Unlike metadades, exceptions propagate here; formats not listed yield null.
     */
    fun metadadesOError(cami: String, format: Format): Metadades? = when (format) {
        Format.EPUB -> ambZip(cami) { Epub(it).metadades() }
        Format.FB2 -> Fb2.metadades(Text.decodifica(Plataforma.llegeix(cami)))
        Format.MOBI -> Mobi(Plataforma.llegeix(cami)).metadades()
        Format.DOCX -> ambZip(cami) { Oficina.docxMetadades(it) }
        Format.ODT -> ambZip(cami) { Oficina.odtMetadades(it) }
        Format.CBZ -> ambZip(cami) { Metadades(null, null, null, Comic(it).portada()) }
        // arxiuCbr may return a RAR reader, so ambZip cannot be used; it throws instead of
        // returning null, and the reader is closed the same way.
        Format.CBR -> { val a = arxiuCbr(cami); try { Metadades(null, null, null, Comic(a).portada()) } finally { a.tanca() } }
        else -> null
    }

    /** Contingut complet d'un format recolzat. */
    fun contingut(cami: String, format: Format): Contingut = when (format) {
        // A null from ambZip (an unopenable archive) becomes an IllegalStateException via error.
        Format.EPUB -> ambZip(cami) { Epub(it).contingut() } ?: error("No s'ha pogut obrir l'EPUB")
        Format.FB2 -> Fb2.contingut(Text.decodifica(Plataforma.llegeix(cami)))
        Format.MOBI -> Mobi(Plataforma.llegeix(cami)).contingut()
        Format.DOCX -> ambZip(cami) { Oficina.docx(it) } ?: error("No s'ha pogut obrir el document")
        Format.ODT -> ambZip(cami) { Oficina.odt(it) } ?: error("No s'ha pogut obrir el document")
        Format.TXT -> Text.deTextPla(Text.decodifica(Plataforma.llegeix(cami)))
        Format.RTF -> Oficina.rtf(Text.decodifica(Plataforma.llegeix(cami)))
        else -> throw IllegalStateException(missatgeNoSuportat(format))
    }

    /** Explica a l'usuari per què un format no es pot obrir (no només "encara no suportat"). */
    fun missatgeNoSuportat(format: Format): String = when (format) {
        // Also shown when a real RAR holds no image entries.
        Format.CBR -> "Aquest còmic CBR està comprimit amb RAR i no es pot obrir. Converteix-lo a CBZ: descomprimeix-lo (per exemple amb 7-Zip) i torna'l a comprimir en ZIP, o fes-ho amb Calibre."
        Format.DJVU -> "Els fitxers DJVU encara no es poden obrir."
        Format.DOC -> "Els documents .doc antics encara no es poden obrir. Desa'l com a .docx des del Word o el LibreOffice."
        Format.CHM -> "Els fitxers d'ajuda CHM encara no es poden obrir."
        else -> "Format encara no suportat: ${format.etiqueta}"
    }

    /**
     * Obre un CBR: si en realitat és un ZIP, l'obre com a ZIP; si no, el tracta com a RAR real
     * i comprova que contingui imatges.
     */
    private fun arxiuCbr(cami: String): ArxiuZip {
        val bytes = Plataforma.llegeix(cami)
        // Un ZIP comença per "PK".
        if (bytes.size > 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()) {
            // The bytes only serve for sniffing, and the check needs more than two of them; the
            // ZIP is reopened by path.
            return Plataforma.obreZip(cami) ?: error("No s'ha pogut obrir el còmic")
        }
        if (!Rar.esRar(bytes)) error("Aquest fitxer no és un còmic CBR vàlid.")
        val r = Rar.obre(bytes)
        val imatges = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        // The extension is compared case-insensitively, so "p01.JPG" gives "jpg" and matches; a
        // name without a dot is compared whole.
        val teImatges = r.noms.any { it.substringAfterLast('.').lowercase() in imatges }
        if (!teImatges) throw IllegalStateException(missatgeNoSuportat(Format.CBR))
        return r
    }

    /** Documents paginats: còmics i PDF. */
    fun paginat(cami: String, format: Format): cat.xoriguer.lectura.DocumentPdf? = when (format) {
        // A comic with zero pages is closed and null is returned; otherwise the caller owns the
        // open comic. The CBR branch throws instead of returning null.
        Format.CBZ -> Plataforma.obreZip(cami)?.let { Comic(it).also { c -> if (c.pagines == 0) c.tanca() }.takeIf { c -> c.pagines > 0 } }
        Format.CBR -> Comic(arxiuCbr(cami)).also { if (it.pagines == 0) it.tanca() }.takeIf { it.pagines > 0 }
            ?: throw IllegalStateException(missatgeNoSuportat(Format.CBR))
        Format.PDF -> Plataforma.obrePdf(cami)
        else -> null
    }
}
