package cat.xoriguer.lectura.dades

/**
 * Posició de lectura desada d'un llibre.
 */
data class Progres(
    val posicio: Int,
    val desplacament: Int,
    val percent: Float,
    val darreraLectura: Long,
)
