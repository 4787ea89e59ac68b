/*
 * Download progress: still downloading, finished with the resulting Llibre, or failed with a
 * message.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

internal sealed interface EstatBaixada {
    data object Baixant : EstatBaixada
    data class Fet(val llibre: Llibre) : EstatBaixada
    data class Error(val missatge: String) : EstatBaixada
}
