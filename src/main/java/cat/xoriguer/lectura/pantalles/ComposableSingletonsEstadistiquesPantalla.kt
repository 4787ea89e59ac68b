package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Lambdas are held once as vals, so every screen that passes them reuses the same instances
 * instead of building new ones on each recomposition.
 */
internal object ComposableSingletonsEstadistiquesPantalla {
    val iconaEnrere: @Composable () -> Unit = @Composable {
        // AutoMirrored flips the arrow in right-to-left layouts; the description gives screen
        // readers the destination.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, "Biblioteca",
            tint = Xoriguer.crema
        )
    }
    val iconaTreu: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Close, "Treu-lo dels acabats",
            tint = Xoriguer.mut
        )
    }
}
