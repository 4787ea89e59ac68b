package cat.xoriguer.lectura.dades

/**
 * Fonts de les quals el lector pot descarregar llibres directament.
 * Cada font és una entrada de cerca i descàrrega dins de l'app.
 */
sealed class FontLlibres(val nom: String, val descripcio: String) {
    /** Viquitexts o qualsevol altra Wikisource del mateix format. */
    class Wikisource(val idioma: String, nom: String, descripcio: String, val suggeriments: List<String>) :
        FontLlibres(nom, descripcio)

    /** Gutenberg
     *  idioma == null → cerca en tots els idiomes. */
    class Gutenberg(val idioma: String?, nom: String, descripcio: String) : FontLlibres(nom, descripcio)

    /** Una font OPDS; la descripció és la mateixa URL. */
    class Opds(nom: String, val url: String) : FontLlibres(nom, url)

    /**
     * The defaults contain no Opds source. The Gutenberg entry with a null idioma searches every
     * language, overlapping with the per-language Gutenberg entries above it.
     */
    companion object {
        /** Les fonts que ofereix l'app per defecte. */
        val predeterminades: List<FontLlibres> = listOf(
            Wikisource(
                idioma = "ca", nom = "Viquitexts", descripcio = "Clàssics en català de domini públic",
                suggeriments = listOf(
                    "Verdaguer", "Narcís Oller", "Víctor Català", "Joaquim Ruyra",
                    "Àngel Guimerà", "Santiago Rusiñol", "Ramon Llull", "Ausiàs March"
                )
            ),
            Gutenberg("ca", "Gutenberg · català", "Project Gutenberg, llibres en català"),
            Gutenberg("es", "Gutenberg · castellà", "Project Gutenberg, llibres en castellà"),
            Wikisource(
                idioma = "es", nom = "Wikisource · castellà", descripcio = "Clàssics en castellà de domini públic",
                suggeriments = listOf(
                    "Cervantes", "Galdós", "Bécquer", "Lope de Vega", "Clarín", "Emilia Pardo Bazán"
                )
            ),
            Gutenberg("en", "Gutenberg · anglès", "Project Gutenberg, llibres en anglès"),
            Gutenberg(null, "Gutenberg · tots", "Més de 70.000 llibres en tots els idiomes")
        )
    }
}
