package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.VersioNova

/**
 * Publishes null when the check throws, finds no update, or finds the version the user chose to
 * ignore.
 */
suspend fun comprovaNovaVersio(state: MutableState<VersioNova?>) {
    // Qualsevol error en la comprovació es tracta com a "sense versió nova"
    val nova = try {
        Actualitzacions.comprova()
    } catch (_: Throwable) {
        null
    }?.takeIf { it.versio != Actualitzacions.ignorada }
    state.value = nova
}
