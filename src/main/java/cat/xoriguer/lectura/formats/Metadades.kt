package cat.xoriguer.lectura.formats

/** Metadades bàsiques extretes d'un llibre. */
data class Metadades(
    val titol: String?,
    val autor: String?,
    val serie: String? = null,
    val portada: ByteArray? = null,
)
