package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Routes drag gestures into EstatFulles; run suspends until the pointer input scope is cancelled.
 */
private class FullesDrag(
    private val pointerInput: PointerInputScope,
    private val estat: EstatFulles,
) {
    suspend fun run() =
        coroutineScope {
            pointerInput.detectDragGestures(
                onDragStart = { estat.comenca(it) },
                onDragEnd = { launch { estat.acaba() } },
                onDragCancel = { launch { estat.acaba() } },
            ) { canvi, _ ->
                canvi.consume()
                estat.mou(canvi.position)
            }
        }
}
