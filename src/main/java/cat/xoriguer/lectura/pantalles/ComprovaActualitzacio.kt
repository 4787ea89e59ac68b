/*
 * Runs one update check and reports the outcome through nova, estat and, when a newer version
 * exists, the trobada callback.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.VersioNova

/** Comprova actualitzacions i mostra el resultat a l'estat. */
suspend fun comprovaActualitzacio(
    nova: MutableState<VersioNova?>,
    trobada: (VersioNova) -> Unit,
    estat: MutableState<String?>,
) {
    val v = try {
        Actualitzacions.comprova(true)
    } catch (_: Throwable) {
        estat.value = "No s'ha pogut comprovar (cal connexió a internet)."
        return
    }
    nova.value = v
    estat.value = if (v == null) {
        "Tens la versió més nova."
    } else {
        Actualitzacions.ignorada = null
        trobada(v)
        "Hi ha la versió ${v.versio}."
    }
}
