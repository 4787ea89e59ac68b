/*
 * Feeds pointer drags into an EstatFulles: the start position goes to comenca, each move's
 * position to mou, and acaba is launched when the drag ends or is cancelled.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Routes drag gestures into EstatFulles; it suspends until the pointer input scope is cancelled.
 */
internal suspend fun PointerInputScope.fullesPointerInput(estat: EstatFulles) =
        coroutineScope {
            detectDragGestures(
                onDragStart = { estat.comenca(it) },
                onDragEnd = { launch { estat.acaba() } },
                onDragCancel = { launch { estat.acaba() } },
            ) { canvi, _ ->
                canvi.consume()
                estat.mou(canvi.position)
            }
        }
