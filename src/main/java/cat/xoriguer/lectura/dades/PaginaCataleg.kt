package cat.xoriguer.lectura.dades

/** Una pàgina d'un catàleg. */
data class PaginaCataleg(
    val entrades: List<EntradaCataleg>,
    val seguent: String? = null,
    val titol: String? = null,
)
