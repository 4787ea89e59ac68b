package cat.xoriguer.lectura

// Un fitxer trobat: camí complet, nom, mida (bytes) i data de modificació.
data class FitxerTrobat(
    val cami: String,
    val nom: String,
    val mida: Long,
    val modificat: Long,
)
