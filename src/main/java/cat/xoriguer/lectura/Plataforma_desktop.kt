package cat.xoriguer.lectura

import androidx.compose.runtime.Composable

/**
 * Desktop version has no system back gesture, so neither actiu nor accio is ever used.
 */
@Composable
fun GestorEnrere(actiu: Boolean, accio: () -> Unit) {
    // L'escriptori no te gest d'enrere del sistema.
}
