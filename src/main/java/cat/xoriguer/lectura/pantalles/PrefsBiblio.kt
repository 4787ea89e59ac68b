package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.Plataforma

/**
 * Preferències de visualització de la biblioteca, persistides entre
 * sessions. Es desen i es recuperen per [Plataforma].
 */
data class PrefsBiblio(
    val vista: Vista = Vista.QUADRICULA,
    val ordre: Ordre = Ordre.RECENTS,
    val grup: Grup = Grup.CAP,
) {
    fun desa() {
        // Writes one enum name per line in the fixed order vista, ordre, grup. carrega reads them
        // back by that position, so the order must stay the same.
        Plataforma.desaDada(
            "biblioteca.txt",
            listOf(vista, ordre, grup).joinToString("\n") { it.name }
        )
    }

    companion object {
        /**
         * A missing file, fewer than three lines, or an unknown name (for example a renamed
         * constant) resets all three fields to their defaults.
         */
        fun carrega(): PrefsBiblio = runCatching {
            val l = Plataforma.llegeixDada("biblioteca.txt")!!.lines()
            PrefsBiblio(
                vista = Vista.valueOf(l[0]),
                ordre = Ordre.valueOf(l[1]),
                grup = Grup.valueOf(l[2]),
            )
        }.getOrElse { PrefsBiblio() }
    }
}
