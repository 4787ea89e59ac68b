package cat.xoriguer.lectura

// Accés de lectura a les entrades d'un arxiu zip.
interface ArxiuZip {
    /**
     * Entry names as stored in the archive; llegeix expects one of them.
     */
    val noms: List<String>
    // Bytes de l'entrada `nom`, o null si no existeix.
    fun llegeix(nom: String): ByteArray?
    fun tanca()
}
