package cat.xoriguer.lectura.dades

/** Una paraula amb la seva definició. */
data class Paraula(
    val paraula: String,
    val definicio: String,
    val idioma: String,
    val llibre: String,
    val data: Long,
)
