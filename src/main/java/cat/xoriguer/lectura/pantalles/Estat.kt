/*
 * Reading screen state: loading, failed with a message, text content with its language code, or an
 * opened PDF.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Contingut

internal sealed interface Estat {
    data object Carregant : Estat
    data class Error(val missatge: String) : Estat
    data class Text(val c: Contingut, val idioma: String) : Estat
    data class Pdf(val doc: DocumentPdf) : Estat
}
