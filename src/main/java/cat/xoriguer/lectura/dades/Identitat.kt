package cat.xoriguer.lectura.dades

/**
 * Identifica un llibre pel seu id, la mida i la data de modificació.
 */
data class Identitat(
    val id: String,
    val mida: Long,
    val modificat: Long
)
