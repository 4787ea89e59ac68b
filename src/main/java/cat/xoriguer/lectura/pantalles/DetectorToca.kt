package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Detecta els tocs sobre la pàgina i els passa a [toca]. */
class DetectorToca(
    /** Rep la posició horitzontal del toc com a fracció de l'amplada de la pàgina. */
    private val toca: (Float) -> Unit,
) {
    suspend fun PointerInputScope.detecta() {
        // The fraction is in 0..1 across the page, e.g. a tap at x=270 on a 1080-pixel-wide page
        // gives 0.25.
        detectTapGestures(onTap = { toca(it.x / size.width) })
    }
}
