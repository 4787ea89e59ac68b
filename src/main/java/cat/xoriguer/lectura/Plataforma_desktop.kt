package cat.xoriguer.lectura

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler

/**
 * On the desktop the window turns the Escape key into the back gesture: while actiu, it runs accio.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GestorEnrere(actiu: Boolean, accio: () -> Unit) {
    // A l'escriptori, el gest d'enrere del sistema és la tecla Escape.
    BackHandler(actiu, accio)
}
