package cat.xoriguer.lectura.dades

/** Una entrada del catàleg. */
data class EntradaCataleg(
    val titol: String,
    val autor: String? = null,
    val resum: String? = null,
    val portada: String? = null,
    val baixada: String? = null,        // URL de descàrrega directa
    val extensio: String = "epub",
    val navega: String? = null,         // URL de navegació
    val idioma: String? = null,
)
