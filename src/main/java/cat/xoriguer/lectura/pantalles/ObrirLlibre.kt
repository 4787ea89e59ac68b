/*
 * Opens a Llibre as an Estat. Paginated formats become Pdf, or an Error whose message depends on
 * whether the format is supported. Other formats load text blocks together with a detected Idioma.
 * A small class binds a book to a callback.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Idioma
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.formats.Llegidors

/** Obre el contingut del llibre: de text (blocs + idioma detectat) o paginat (PDF). */
internal suspend fun obrirLlibre(llibre: Llibre): Estat {
    return try {
        if (llibre.format.paginat) {
            val doc = Llegidors.paginat(llibre.cami, llibre.format)
            if (doc != null) Estat.Pdf(doc)
            else Estat.Error(
                if (llibre.format.suportat) "No s'ha pogut obrir el fitxer"
                else Llegidors.missatgeNoSuportat(llibre.format),
            )
        } else {
            val cont = Llegidors.contingut(llibre.cami, llibre.format)
            // Language detection samples only the first 200 blocks, joined with spaces.
            Estat.Text(cont, Idioma.detecta(cont.blocs.take(200).joinToString(" ") { it.text }))
        }
    } catch (e: Throwable) {
        // Any throwable becomes an Error, with a generic text when its message is null.
        Estat.Error(e.message ?: "Error en obrir el llibre")
    }
}

private class ObrirLlibre(private val obre: (Llibre) -> Unit, private val llibre: Llibre) : () -> Unit {
    override fun invoke() = obre(llibre)
}
