package cat.xoriguer.lectura.dades

/**
 * Un llibre amb les dades del fitxer i les metadades llegides.
 */
data class Llibre(
    val cami: String,
    val nomFitxer: String,
    val format: Format,
    val mida: Long,
    val modificat: Long,
    val titol: String,
    val autor: String?,
    val serie: String? = null,
    val portada: ByteArray? = null,
    val id: String? = null,
)
