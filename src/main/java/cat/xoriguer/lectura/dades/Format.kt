package cat.xoriguer.lectura.dades

/**
 * Format de fitxer, deduït sempre per extensió.
 */
enum class Format(
    val extensions: List<String>,
    /** Etiqueta curta del format. */
    val etiqueta: String,
    val suportat: Boolean,
    val paginat: Boolean = false
) {
    EPUB(listOf("epub"), "EPUB", suportat = true),
    PDF(listOf("pdf"), "PDF", suportat = true, paginat = true),
    MOBI(listOf("mobi", "azw", "azw3", "prc"), "Kindle", suportat = true),
    FB2(listOf("fb2"), "FB2", suportat = true),
    DOCX(listOf("docx"), "Word", suportat = true),
    ODT(listOf("odt"), "ODT", suportat = true),
    RTF(listOf("rtf"), "RTF", suportat = true),
    TXT(listOf("txt"), "TXT", suportat = true),
    CBZ(listOf("cbz"), "Còmic", suportat = true, paginat = true),
    CBR(listOf("cbr"), "CBR", suportat = true, paginat = true),

    // sense lector per ara
    DJVU(listOf("djvu", "djv"), "DJVU", suportat = false, paginat = true),
    /**
     * Unsupported formats are still recognised by perNom, so callers must check suportat rather
     * than treating non-null as readable.
     */
    DOC(listOf("doc"), "DOC", suportat = false),   // Word 97-2003 binari
    CHM(listOf("chm"), "CHM", suportat = false);

    companion object {
        /** El format que correspon a un nom de fitxer, o null si no és cap dels coneguts. */
        fun perNom(nom: String): Format? {
            // Only the text after the last dot counts, lowercased: "Llibre.EPUB" gives "epub" and
            // "a.tar.gz" gives "gz". A name with no dot gives "", which matches no format and so
            // returns null.
            val ext = nom.substringAfterLast('.', "").lowercase()
            // Takes the first match in declaration order, so an extension listed under two formats
            // would always resolve to the earlier one.
            return entries.firstOrNull { ext in it.extensions }
        }
    }
}
