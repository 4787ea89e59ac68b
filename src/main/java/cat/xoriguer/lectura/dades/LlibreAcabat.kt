package cat.xoriguer.lectura.dades

/** Un llibre llegit fins al final. */
data class LlibreAcabat(
    val cami: String,
    val titol: String,
    val autor: String?,
    val dia: Int,
)
