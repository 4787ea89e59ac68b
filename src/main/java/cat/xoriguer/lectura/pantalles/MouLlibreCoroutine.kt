package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre

private class MouLlibreCoroutine(
    private val bib: Biblioteca,
    private val l: Llibre,
    private val avisDelegate: MutableState<String?>,
) {
    suspend fun run() {
        // Nothing happens, and no notice is shown, when no folder is chosen.
        val c = Plataforma.triaCarpeta() ?: return
        // A null result from mou counts as failure; the message suggests a name clash as a
        // possible reason.
        avisDelegate.value = if (bib.mou(l, c) != null) "Mogut a $c" else "No s'ha pogut moure (potser ja hi ha un fitxer amb aquest nom)."
    }
}
