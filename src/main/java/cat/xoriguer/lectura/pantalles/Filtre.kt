/*
 * Annotation list filters with their display labels; NOTES matches any annotation that has a note,
 * whatever its type.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.TipusAnotacio

internal enum class Filtre(val nom: String) {
    TOTES("Totes"),
    CITES("Cites"),
    NOTES("Notes"),
    MARCADORS("Marcadors");

    fun accepta(a: Anotacio): Boolean = when (this) {
        TOTES -> true
        CITES -> a.tipus == TipusAnotacio.CITA
        NOTES -> a.teNota
        MARCADORS -> a.tipus == TipusAnotacio.MARCADOR
    }
}
