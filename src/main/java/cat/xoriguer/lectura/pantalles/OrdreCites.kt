package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

// The order in which quotes are listed.
enum class OrdreCites(val nom: String) {
    RECENTS("Més recents"), LLIBRE("Per llibre"), COLOR("Per color");

    /** Les més noves primer; per llibre, agrupades i en l'ordre del text; per color, en l'ordre dels colors. */
    fun ordena(l: List<Anotacio>): List<Anotacio> = when (this) {
        RECENTS -> l.sortedByDescending { it.data }
        LLIBRE -> l.sortedWith(compareBy({ it.titolLlibre.lowercase() }, { it.cami }, { it.bloc }, { it.inici }))
        COLOR -> l.sortedWith(compareBy<Anotacio> { it.color.ordinal }.thenByDescending { it.data })
    }
}
